/*
 * Stores pages by key, chained through prev and next, and emits each arrival with a snapshot of
 * all stored pages; the flow replays the latest to new collectors. Each key is loaded once unless
 * Reload asks again. Reset bumps a generation so that answers to loads started before it are
 * dropped.
 */
package com.elberex.core.paging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Loads pages by key through its owner's loader and keeps the loaded pages linked by their
 * next/prev keys. Each loaded page goes to flow as a ResultPage, through which the adapter asks
 * for more.
 */
class PagedSource<K : Any, T : Any>(
    private val scope: CoroutineScope,
    var firstKey: K,
    private val loader: suspend (K) -> Page<K, T>
) {

    class Page<K : Any, T : Any>(val items: List<T>, val prev: K?, val next: K?)

    class ResultPage<K : Any, T : Any>(
        val page: Page<K, T>,
        val pages: Map<K, Page<K, T>>,
        private val source: PagedSource<K, T>
    ) {
        fun request(request: Request<T>) = source.request(request)
    }

    sealed class Request<T>(val items: List<T>) {
        class Next<T>(items: List<T>) : Request<T>(items)
        class Prev<T>(items: List<T>) : Request<T>(items)
        class Reload<T>(items: List<T>) : Request<T>(items)
        class Reset<T>(items: List<T>) : Request<T>(items)
    }

    val flow = MutableSharedFlow<ResultPage<K, T>>(replay = 1, extraBufferCapacity = 64)

    private val pages = LinkedHashMap<K, Page<K, T>>()
    private val asked = HashSet<K>()
    private var generation = 0

    /**
     * Next and Prev load nothing until firstKey's page is stored, so a Reset starts a source.
     */
    fun request(request: Request<T>) {
        when (request) {
            is Request.Next -> edge { it.next }?.next?.let { load(it) }
            is Request.Prev -> edge { it.prev }?.prev?.let { load(it) }
            is Request.Reload -> pages.filterValues { page -> page.items.any { it in request.items } }.keys
                .forEach { load(it, again = true) }
            is Request.Reset -> {
                generation++
                pages.clear()
                asked.clear()
                load(firstKey)
            }
        }
    }

    /** The last loaded page in one direction from the first key. */
    private fun edge(step: (Page<K, T>) -> K?): Page<K, T>? {
        var page = pages[firstKey] ?: return null
        while (true) {
            // E.g. with pages 1→2→3 stored and 3's next being 4, the walk stops at 3 and Next then
            // loads 4; a null step also stops at the current page.
            page = pages[step(page) ?: return page] ?: return page
        }
    }

    private fun load(key: K, again: Boolean = false) {
        // add is false for a key already asked for; only again lets it through.
        if (!asked.add(key) && !again) return
        val started = generation
        scope.launch {
            val page = try {
                loader(key)
            } catch (e: Exception) {
                // A failed key is freed for a later request; after a Reset the set belongs to the
                // new generation and is left alone.
                if (started == generation) asked.remove(key)
                return@launch
            }
            if (started != generation) return@launch
            pages[key] = page
            flow.emit(ResultPage(page, pages.toMap(), this@PagedSource))
        }
    }
}
