/*
 * Small view helpers: a null-safe Boolean, visibility shortcuts, moving a view into a FrameLayout,
 * hiding the soft keyboard and watching an adapter's item count.
 */
package com.elberex.core

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Null reads as false.
 */
fun Boolean?.toBoolean(): Boolean = this ?: false

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/** Makes the view this layout's only child, taking it from the parent that held it before. */
fun FrameLayout.setOnlyChild(view: View) {
    // Clearing first also detaches the view if it is already a child here. addView throws for a
    // view that still has a parent, hence the removal from any other parent.
    removeAllViews()
    (view.parent as? ViewGroup)?.removeView(view)
    addView(view)
}

fun hideKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Calls the listener with the adapter's item count after each change of its items.
 */
fun RecyclerView.Adapter<*>.addOnChangeListener(listener: (Int) -> Unit) {
    registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
        // itemCount here is the adapter's current count; the range callbacks drop their own
        // arguments and all report through this one.
        override fun onChanged() = listener(itemCount)
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = onChanged()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = onChanged()
    })
}
