/*
 * Lets a RecyclerView show one arbitrary view as its only row, or no row at all. setView stores
 * the view and sends the notice for position 0 that matches the old and new item count. Binding
 * then moves the stored view into the row's FrameLayout.
 */
package com.elberex.common.view

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.setOnlyChild

/**
 * Shows one view, or nothing while the view is null.
 */
class OneViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var view: View? = null

    fun setView(view: View?) {
        val old = this.view
        if (old === view) return
        this.view = view
        // Going from a view to a view is a change, from a view to null a removal, and from null to
        // a view an insert.
        when {
            old != null && view != null -> notifyItemChanged(0)
            old != null -> notifyItemRemoved(0)
            else -> notifyItemInserted(0)
        }
    }

    override fun getItemCount() = if (view != null) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as FrameLayout).setOnlyChild(view ?: return)
    }
}
