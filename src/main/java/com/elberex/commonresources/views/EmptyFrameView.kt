/*
 * Switches an overlay between a progress child and an empty-state child through one state
 * property. The layout that holds it must supply the progress, empty and clear child ids.
 */
package com.elberex.commonresources.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.elberex.commonresources.R

/**
 * Stands over a list while it loads (child R.id.progress) or has nothing to show (child R.id.empty
 * with its Clear button R.id.clear); hidden otherwise. A click on Clear reaches the click listener.
 */
class EmptyFrameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class State { Loading, Empty, None }

    var state = State.None
        set(value) {
            field = value
            // None hides the whole frame, so neither child matters then.
            visibility = if (value == State.None) View.GONE else View.VISIBLE
            findViewById<View>(R.id.progress).visibility = if (value == State.Loading) View.VISIBLE else View.GONE
            findViewById<View>(R.id.empty).visibility = if (value == State.Empty) View.VISIBLE else View.GONE
        }

    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(listener)
        // The same listener also goes to the Clear button, so a click on either the frame or Clear
        // reaches it.
        findViewById<View>(R.id.clear).setOnClickListener(listener)
    }
}
