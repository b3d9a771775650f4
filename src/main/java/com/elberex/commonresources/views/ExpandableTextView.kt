/*
 * Vertical LinearLayout that clips a child text view to a set number of lines and lets a child
 * button toggle it to full height. onFinishInflate finds both children by id and wires the
 * button's click to onClick. onMeasure first measures the text without a line limit; if it is too
 * long, it records the full text height and the collapsed layout height, shows the button, and
 * measures again with the limit for the current state. setExpanded turns those recorded heights
 * into the text's maxHeight and maxLines, and every requestLayout marks the measurements stale so
 * the next measure recomputes them.
 */
package com.elberex.commonresources.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.elberex.commonresources.R

class ExpandableTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener {

    private var textView: TextView? = null
    private var expandButton: View? = null

    private var expandStateChangeListener: OnExpandListener? = null
    private var isCollapsed: Boolean = true
    private var isExpandEnabled = true
    /**
     * Set by every requestLayout and cleared at the start of a recomputing onMeasure; while it is
     * true, setExpanded only records the state because the stored heights are stale.
     */
    private var isRelayout: Boolean = true

    private var collapsedHeight: Int = 0
    private var textHeightWithMaxLines: Int = 0
    private var marginBetweenTxtAndBottom: Int = 0

    private var maxCollapsedLines: Int = 2

    init {
        init(attrs, defStyleAttr, defStyleRes)
    }


    /**
     * init sets VERTICAL, so a horizontal orientation from any later caller is rejected.
     */
    override fun setOrientation(orientation: Int) {
        if (orientation == LinearLayout.HORIZONTAL) {
            throw IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.")
        }
        super.setOrientation(orientation)
    }

    override fun onClick(v: View) {
        val expandButton = expandButton ?: return
        // A hidden button means the text fits in maxCollapsedLines, so there is nothing to toggle.
        if (expandButton.visibility != View.VISIBLE) return

        if (isExpandEnabled) {
            val wasCollapsed = isCollapsed
            isCollapsed = !wasCollapsed
            // Expands when the view was collapsed and collapses when it was expanded.
            setExpanded(wasCollapsed)
        }

        // The listener is notified on every click of the visible button, even with expanding
        // disabled, in which case it gets the unchanged state.
        expandStateChangeListener?.onExpand(textView, !isCollapsed)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        textView = findViewById(R.id.expand_text)
        expandButton = findViewById(R.id.expand_button)
        expandButton?.setOnClickListener(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textView = textView ?: return
        val expandButton = expandButton ?: return
        // A gone view with no pending layout request skips recomputation and measures normally.
        if (!this.isRelayout && this.visibility == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        isRelayout = false

        // Hiding the button and lifting the line limit lets the next measure report the text's
        // full line count.
        expandButton.visibility = View.GONE
        textView.maxLines = Integer.MAX_VALUE

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Short text stays unclamped with the button gone, and the stored heights are left
        // unchanged.
        if (textView.lineCount <= maxCollapsedLines) {
            return
        }
        textHeightWithMaxLines = getRealTextViewHeight(textView)
        textView.maxLines = maxCollapsedLines
        expandButton.visibility = View.VISIBLE

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        collapsedHeight = measuredHeight
        // Heights are only known after layout, so this runs later; the result is the space below
        // the text (button and padding), which updateHeight subtracts.
        textView.post {
            marginBetweenTxtAndBottom = height - textView.height
        }

        // re-measure if we change the maxline
        if (isCollapsed) {
            textView.maxLines = maxCollapsedLines
        } else {
            textView.maxLines = Integer.MAX_VALUE
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setExpandable(isExpandEnabled: Boolean) {
        this.isExpandEnabled = isExpandEnabled
    }

    fun setOnExpandListener(listener: OnExpandListener?) {
        expandStateChangeListener = listener
    }


    fun setExpanded(expanded: Boolean) {
        isCollapsed = !expanded
        // Uses the current layout height, which is valid only when no relayout is pending.
        if (!isRelayout) {
            val textView = textView ?: return
            if (isCollapsed) {
                updateHeight(collapsedHeight, maxCollapsedLines)
            } else {
                // Expanded target is the current layout height grown by the hidden text: with
                // layout 200, text 60 and full text 300 it is 440, and updateHeight turns that
                // into maxHeight 440 - 140 = 300.
                updateHeight(height + textHeightWithMaxLines - textView.height, Integer.MAX_VALUE)
            }
        }
    }

    /**
     * @return true if expanded
     */
    fun isExpanded(): Boolean {
        return !isCollapsed
    }

    fun setText(text: CharSequence?) {
        textView?.text = text
        requestLayout()
    }

    fun getText(): CharSequence? {
        return textView?.text
    }

    private fun init(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val attributes = intArrayOf(android.R.attr.maxLines)
        // obtainStyledAttributes needs a sorted array, so the index is looked up after sorting.
        attributes.sort()
        val array = context.obtainStyledAttributes(attrs, attributes, defStyleAttr, defStyleRes)
        maxCollapsedLines = array.getInt(attributes.indexOf(android.R.attr.maxLines), maxCollapsedLines)
        array.recycle()
        orientation = LinearLayout.VERTICAL
    }

    private fun updateHeight(height: Int, maxLines: Int) {
        textView?.let {
            it.maxHeight = height - marginBetweenTxtAndBottom
            it.maxLines = maxLines
            requestLayout()
        }
    }

    override fun requestLayout() {
        isRelayout = true
        super.requestLayout()
    }

    private fun getRealTextViewHeight(textView: TextView): Int {
        // getLineTop(lineCount) is the bottom of the last line; the text layout exists only after
        // a measure.
        val textHeight = textView.layout.getLineTop(textView.lineCount)
        val padding = textView.compoundPaddingTop + textView.compoundPaddingBottom
        return textHeight + padding
    }

    interface OnExpandListener {
        fun onExpand(textView: TextView?, isExpanded: Boolean)
    }
}
