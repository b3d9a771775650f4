/*
 * Drives the events lists. Two PagedSources, one for My plans and one for the tab's other events,
 * load pages from the repository on the IO dispatcher with the current tab, query and filter
 * options. getEventsRequestFlow fixes the tab and merges both sources into EventsPage values. A
 * change of query or filters resets both sources, and favourite and join results come back through
 * shared flows.
 */
package com.elberex.events.screens.home.list

import com.elberex.core.app.BaseApp
import com.elberex.core.experemental.screens.viewmodel.ViewModel
import com.elberex.core.paging.PagedSource
import com.elberex.core.providers.filter.FilterOption
import com.elberex.events.data.models.EventTab
import com.elberex.events.data.repository.EventModel
import com.elberex.events.data.repository.EventsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A loaded page of one section: My plans (participated) or the tab's other events. */
class EventsPage(val participated: Boolean, val page: PagedSource.ResultPage<Int, EventModel>)

/**
 * Loads a tab's two sections page by page, with the query and the filter options in force.
 */
class EventsListViewModel : ViewModel() {

    private val repository = BaseApp.getApplication().assembly.getInstance(EventsRepository::class.java)

    private lateinit var tab: EventTab
    private var query: String? = null

    /**
     * Any error from getEventTypes is swallowed, and the flow then completes without a value.
     */
    val eventTypesFlow = flow { emit(repository.getEventTypes()) }.flowOn(Dispatchers.IO).catch { }
    /**
     * With no replay, an emission made while nobody collects is lost. The buffer lets emit return
     * without waiting for slow collectors.
     */
    val favoriteUpdateFlow = MutableSharedFlow<EventModel>(extraBufferCapacity = 8)
    val reloadPageFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val filterFlow = MutableStateFlow<List<FilterOption>>(emptyList())

    private val sources by lazy { listOf(source(true), source(false)) }

    /**
     * Keys are page numbers starting at 0. The tab, the query and filterFlow.value are read at
     * each load, so a reset after a change uses the new values.
     */
    private fun source(participated: Boolean) = PagedSource<Int, EventModel>(scope, 0) { page ->
        withContext(Dispatchers.IO) { repository.getEvents(tab, participated, page, query, filterFlow.value) }
    }

    /** Pages load on the main looper after this flow is collected, so the tab is known by then. */
    fun getEventsRequestFlow(tab: EventTab): Flow<EventsPage> {
        this.tab = tab
        val (participated, other) = sources
        return merge(participated.flow.map { EventsPage(true, it) }, other.flow.map { EventsPage(false, it) })
    }

    /** Loads both sections again from their first page. */
    fun request() = sources.forEach { it.request(PagedSource.Request.Reset(emptyList())) }

    fun onFilterChange(options: List<FilterOption>) {
        filterFlow.value = options
        request()
    }

    fun onQueryChange(query: String?) {
        // An unchanged query causes no reload, and that includes null after null. onFilterChange
        // reloads even when the options are the same.
        if (query != this.query) {
            this.query = query
            request()
        }
    }

    fun onFavoriteClick(event: EventModel, value: Boolean) = scope.launch {
        // On success, the model returned by setFavorite is emitted; a failure is dropped without
        // any feedback.
        runCatching { withContext(Dispatchers.IO) { repository.setFavorite(event.id, value) } }
            .onSuccess { favoriteUpdateFlow.emit(it) }
    }

    fun onJoinClick(moduleId: Int, event: EventModel) = scope.launch {
        runCatching { withContext(Dispatchers.IO) { repository.join(moduleId, event.id) } }
            .onSuccess { reloadPageFlow.emit(Unit) }
    }
}
