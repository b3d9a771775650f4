/*
 * RecyclerView adapter that shows items from a PagedSource.ResultPage by flattening its chain of
 * pages into one list diffed with AsyncListDiffer. submitData stores the result page and submits
 * the flattened list, and binding the first or last position asks that page for the previous or
 * next page, using the edge item as the anchor. reloadCurrentPage sends the items now on screen as
 * a reload request, mapping positions through a ConcatAdapter when this adapter is wrapped in one.
 * The attached RecyclerView is tracked only to find those on-screen children.
 */
package com.elberex.core.paging

import androidx.annotation.CallSuper
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.core.view.children
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

@Suppress("UnstableApiUsage")
abstract class PagedAdapter<K : Any, T : Any, VH : RecyclerView.ViewHolder>(
    diffCallback: DiffUtil.ItemCallback<T>
) : RecyclerView.Adapter<VH>() {

    private var pager: PagedSource.ResultPage<K, T>? = null

    /** The last page submitted, through which more pages are asked for. */
    protected val resultPage get() = pager

    private var recyclerView: RecyclerView? = null

    /**
     * Lazy so that diffCallback is only used when the first list or count is needed; the differ
     * dispatches its updates to this adapter.
     */
    private val listDiffer: AsyncListDiffer<T> by lazy { AsyncListDiffer(this, diffCallback) }

    @CallSuper
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    @CallSuper
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    @CallSuper
    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // The super call forwards to the two-argument bind, so subclasses can keep binding there
        // while this one adds paging.
        super.onBindViewHolder(holder, position, payloads)
        loadPage(position)
    }

    /**
     * With a single item, position 0 is also the last one, so both a Next and a Prev request are
     * sent.
     */
    @CallSuper
    open fun loadPage(position: Int) {
        val pager = pager ?: return

        val item = getItem(position) ?: return

        //last item (changed distinct list)
        if (position == itemCount - 1) {
            pager.request(PagedSource.Request.Next(listOf(item)))
        }

        //first item (changed distinct list)
        if (position == 0) {
            pager.request(PagedSource.Request.Prev(listOf(item)))
        }
    }

    fun loadNextPage() {
        // An empty list has no anchor, so no request is made.
        val nextItem = getItem(itemCount - 1) ?: return
        val pager = pager ?: return
        pager.request(PagedSource.Request.Next(listOf(nextItem)))
    }

    fun loadPrevPage() {
        val prevItem = getItem(0) ?: return
        val pager = pager ?: return
        pager.request(PagedSource.Request.Prev(listOf(prevItem)))
    }


    @CallSuper
    protected open fun setItems(items: List<T>?, onCommitCallback: () -> Unit) {
        listDiffer.submitList(items) { onCommitCallback() }
    }

    @CallSuper
    override fun getItemCount() = listDiffer.currentList.size

    protected val items: List<T> get() = listDiffer.currentList

    @CallSuper
    protected open fun getListFromPage(resultPage: PagedSource.ResultPage<K, T>): List<T> {
        // Starts from the submitted page, follows next keys appending each page, then prev keys
        // prepending; with pages A, B, C and B submitted this gives [B], then [B, C], then [A, B,
        // C]. A key missing from pages ends that walk.
        val result = resultPage.page.items.toMutableList()

        var next = resultPage.page.next
        var prev = resultPage.page.prev

        while (next != null) {
            val page = resultPage.pages[next]
            next = page?.next
            page?.items?.let { result.addAll(it) }
        }

        while (prev != null) {
            val page = resultPage.pages[prev]
            prev = page?.prev
            page?.items?.let { result.addAll(0, it) }
        }

        return result
    }

    @CallSuper
    open fun submitData(page: PagedSource.ResultPage<K, T>?, onCommitCallback: () -> Unit = {}) {
        this.pager = page
        // A null page clears the list and drops the pager, so later load requests do nothing.
        this.setItems(if (page != null) getListFromPage(page) else null, onCommitCallback)
    }

    /**
     * Returns null for positions outside the current list.
     */
    protected fun getItem(position: Int) = listDiffer.currentList.getOrNull(position)

    private fun getVisiblePositions(recyclerView: RecyclerView): List<Int> {
        val positions = mutableListOf<Int>()
        recyclerView.children.forEach {
            positions.add(recyclerView.getChildViewHolder(it).absoluteAdapterPosition)
        }

        val adapter = recyclerView.adapter
        // Child positions are relative to the RecyclerView's adapter; inside a ConcatAdapter they
        // are converted to this adapter's own positions and those of other adapters are dropped.
        if (adapter !is ConcatAdapter) return positions

        return positions.mapNotNull {
            val (wrappedAdapter, pos) = adapter.getWrappedAdapterAndPosition(it)
            if (wrappedAdapter == this) {
                pos
            } else {
                null
            }
        }
    }

    fun reloadCurrentPage() {

        val pager = pager ?: return

        // With items but no attached RecyclerView, nothing is requested.
        if (itemCount > 0) {

            val recyclerView = recyclerView
            if (recyclerView != null) {

                val items = getVisiblePositions(recyclerView)
                    .asSequence()
                    .distinct()
                    .mapNotNull { getItem(it) }
                    .toList()

                pager.request(PagedSource.Request.Reload(items))
            }
        } else {
            // An empty list has no visible anchors, so the page is reset instead of reloaded.
            pager.request(PagedSource.Request.Reset(emptyList()))
        }
    }

    fun resetPage() {
        val pager = pager ?: return
        pager.request(PagedSource.Request.Reset(emptyList()))
    }
}
