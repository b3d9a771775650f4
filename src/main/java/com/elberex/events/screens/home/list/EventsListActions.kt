/*
 * Builds the listeners, actions and flow collectors of EventsListScreen as extension functions.
 * Each one closes over the views and the two adapters it needs: participated for My plans and
 * other for the tab's remaining events. Pages from the merged flow go to the matching adapter.
 * After each commit, the given actions update the buttons, the titles and the empty view from the
 * adapters' state. A favourite change reloads the pages in view, a join resets both lists, and the
 * search text reaches the screen after a pause in typing.
 */
package com.elberex.events.screens.home.list

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elberex.common.view.OneViewAdapter
import com.elberex.commonresources.views.EmptyFrameView
import com.elberex.core.addOnChangeListener
import com.elberex.core.experemental.screens.ElberexScreen
import com.elberex.core.providers.filter.FilterOption
import com.elberex.core.view.CustomSearchView
import com.elberex.core.view.ElberexButtonView
import com.elberex.events.R
import com.elberex.events.data.repository.EventModel
import kotlinx.coroutines.flow.FlowCollector

/** The pause after typing before the query is sent. */
private const val QUERY_DELAY_MS = 500L

/** Folds or unfolds the list. */
internal fun EventsListScreen.collapseAction(events: EventListAdapter): () -> Unit = {
    events.isCollapsed = !events.isCollapsed
}

/** After a commit: show more while a next page exists, enabled again. */
internal fun EventsListScreen.loadButtonsView(
    showMoreButton: ElberexButtonView,
    events: EventListAdapter,
    hideButton: ElberexButtonView
): () -> Unit = {
    showMoreButton.isEnabled = true
    showMoreButton.visibility = if (events.hasNextPage) View.VISIBLE else View.GONE
    hideButton.visibility = if (events.isCollapsed) View.GONE else View.VISIBLE
}

/** The collapse button and, below an unfolded list, the show-more buttons; after each change. */
internal fun EventsListScreen.titleView(
    events: EventListAdapter,
    collapseButton: TextView,
    screen: ElberexScreen,
    bottom: OneViewAdapter,
    buttons: View
): () -> Unit {
    // The result depends only on itemCount and isCollapsed, so the update can run any number of
    // times. While there are items, the collapse button shows Expand when folded and Collapse when
    // unfolded, and the bottom buttons appear only while unfolded.
    val update = {
        val hasItems = events.itemCount > 0
        collapseButton.visibility = if (hasItems) View.VISIBLE else View.GONE
        collapseButton.text = screen.context.getText(if (events.isCollapsed) R.string.events_expand_text else R.string.events_collapse_text)
        bottom.setView(if (hasItems && !events.isCollapsed) buttons else null)
    }
    // The update runs on every change to the adapter. The same lambda is also returned, so the
    // caller can run it directly.
    events.addOnChangeListener { update() }
    return update
}

/** Shows the section title while the list has items. */
internal fun EventsListScreen.countListener(container: OneViewAdapter, title: View): (Int) -> Unit = { size ->
    container.setView(if (size > 0) title else null)
}

/** Loads again the pages in view, so changes made elsewhere show. */
internal fun EventsListScreen.pageShowedAction(participated: EventListAdapter, other: EventListAdapter): () -> Unit = {
    participated.reloadCurrentPage()
    other.reloadCurrentPage()
}

/** After a commit: the empty view shows while neither list has items. */
@Suppress("UNUSED_PARAMETER")
internal fun EventsListScreen.commitListener(
    emptyView: EmptyFrameView,
    state: EmptyFrameView.State,
    other: EventListAdapter,
    participated: EventListAdapter,
    listView: RecyclerView
): () -> Unit = {
    emptyView.state = if (other.itemCount + participated.itemCount > 0) EmptyFrameView.State.None else EmptyFrameView.State.Empty
}

/** Each page goes to its section's list; the actions run once it is committed. */
@Suppress("UNUSED_PARAMETER")
internal fun EventsListScreen.eventsRequestCollector(
    swipeLayout: SwipeRefreshLayout,
    state: EmptyFrameView.State,
    actions: List<() -> Unit>,
    participated: EventListAdapter,
    other: EventListAdapter
) = object : FlowCollector<EventsPage> {
    // Routes the page by its participated flag. The actions run in submitData's callback, once the
    // page is committed, so they read the new itemCount and hasNextPage.
    override suspend fun emit(value: EventsPage) {
        // The refresh spinner stops when any page arrives, from either section.
        swipeLayout.isRefreshing = false
        (if (value.participated) participated else other).submitData(value.page) { actions.forEach { it() } }
    }
}

/** A changed favourite: the pages in view load again. */
internal fun EventsListScreen.favoriteCollector(participated: EventListAdapter, other: EventListAdapter) =
    object : FlowCollector<EventModel> {
        override suspend fun emit(value: EventModel) {
            // The emitted event is not read; both sections reload their current page.
            participated.reloadCurrentPage()
            other.reloadCurrentPage()
        }
    }

/** A join moves an event between the sections: both load again. */
internal fun EventsListScreen.reloadCollector(participated: EventListAdapter, other: EventListAdapter) =
    object : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            participated.resetPage()
            other.resetPage()
        }
    }

internal fun EventsListScreen.filterCollector() = object : FlowCollector<List<FilterOption>> {
    // Every emitted list, whatever it holds, only calls invalidateFilterState with the screen's
    // filter.
    override suspend fun emit(value: List<FilterOption>) {
        invalidateFilterState(filter)
    }
}

/** Keeps the text in searchQuery; action runs after a pause, a newer change replacing it, or at once on submit. */
internal fun EventsListScreen.queryListener(searchView: CustomSearchView, action: Runnable) =
    object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String): Boolean {
            // Empty text is stored as null, so a cleared field means no query.
            searchQuery = newText.ifEmpty { null }
            // Removing the pending run before posting a new one keeps at most one queued. Typing
            // r, ru and run less than 500 ms apart runs the action once, 500 ms after run.
            searchView.removeCallbacks(action)
            searchView.postDelayed(action, QUERY_DELAY_MS)
            return true
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            // Submitting drops the pending run, so the action does not run a second time later.
            searchView.removeCallbacks(action)
            action.run()
            return true
        }
    }
