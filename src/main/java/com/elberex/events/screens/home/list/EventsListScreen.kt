/*
 * Shows one tab of events as a single list split into two sections, the events the user takes part
 * in and the rest, stacked by a ConcatAdapter with optional header and footer views. onCreate
 * wires the views, adapters and click handlers, launches collectors on the view model's flows
 * (event types, events for the tab, favorite updates, reloads, filter) and then asks for the first
 * load. updateToolbar adds the search and filter menu items: search text goes to the view model,
 * and the filter icon opens the filter screen with the shared FilterController. That controller is
 * the state shared across the file: updateFilterOptions rebuilds its options,
 * invalidateFilterState shows a dot while any filter is set, and the lifecycle listener compares
 * its arguments on each show to decide between reloading and scrolling back to the top.
 */
package com.elberex.events.screens.home.list

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.elberex.common.view.OneViewAdapter
import com.elberex.common_utils.notification.Message
import com.elberex.commonresources.views.EmptyFrameView
import com.elberex.core.addOnChangeListener
import com.elberex.core.app.BaseApp
import com.elberex.core.experemental.screens.ElberexPagerScreen
import com.elberex.core.experemental.screens.ElberexScreen
import com.elberex.core.experemental.screens.notification.CommonMessage
import com.elberex.core.experemental.screens.viewmodel.lifeCycleScope
import com.elberex.core.experemental.screens.viewmodel.viewModels
import com.elberex.core.hideKeyboard
import com.elberex.core.module.ModuleSettingsParser
import com.elberex.core.providers.filter.FilterController
import com.elberex.core.providers.filter.FilterOption
import com.elberex.core.providers.filter.data.RequiredFilter
import com.elberex.core.providers.filter.data.UnionFilter
import com.elberex.core.screens.BaseRouter
import com.elberex.core.services.configuration.ConfigurationManager
import com.elberex.core.services.network.NetworkStateProvider
import com.elberex.core.services.time.ElberexTimeHandler
import com.elberex.core.toBoolean
import com.elberex.core.view.CustomSearchView
import com.elberex.core.view.ElberexButtonView
import com.elberex.core.view.ElberexToolbar
import com.elberex.events.EventModuleSettings
import com.elberex.events.EventsRouter
import com.elberex.events.R
import com.elberex.events.data.filter.EventStatusFilter
import com.elberex.events.data.filter.EventTypeFilter
import com.elberex.events.data.models.EventTab
import com.elberex.events.data.repository.EventModel
import com.elberex.events.data.repository.EventTypeModel
import com.elberex.events.deeplinks.EventCalendar
import com.elberex.events.services.EventsAnalyticService
import com.elberex.screens.Screen
import com.elberex.screens.ScreenArguments

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Implements the pager's toolbar and page-change callbacks, so the pager calls updateToolbar to
 * build this page's menu and onPageShowed when the page becomes visible.
 */
class EventsListScreen : ElberexScreen(), ElberexPagerScreen.ToolbarListener, ElberexPagerScreen.PageChangeListener {

    private val viewModel: EventsListViewModel by viewModels()
    /**
     * Services are looked up in the application assembly on first use, not when the screen is
     * built.
     */
    private val networkStateProvider: NetworkStateProvider by lazy {
        BaseApp.getApplication().assembly.getInstance(NetworkStateProvider::class.java)
    }
    private val configurationManager: ConfigurationManager by lazy {
        BaseApp.getApplication().assembly.getInstance(ConfigurationManager::class.java)
    }

    private val analyticTracker: EventsAnalyticService by lazy {
        BaseApp.getApplication().assembly.getInstance(EventsAnalyticService::class.java)
    }

    /**
     * Shared with the filter screen through BaseRouter.toFilterScreen; its arguments hold the
     * current selections, which the screen reads again when it is shown.
     */
    val filter = FilterController<UnionFilter>()

    private var searchMenuItem: MenuItem? = null
    private var filterMenuItem: MenuItem? = null
    /**
     * When non-null at toolbar setup, the search item is expanded and prefilled with this text.
     */
    var searchQuery: String? = null

    /**
     * No-op until onCreate replaces it, so a page-shown call before that, or with missing
     * arguments, does nothing.
     */
    private var onPageShowedListener: () -> Unit = {}

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup): View {
        return layoutInflater.inflate(R.layout.screen_events, container, false)
    }

    override fun onCreate() {
        super.onCreate()

        // Without Arguments, onCreate stops after super: no views are wired and nothing is
        // requested.
        val arguments = arguments as? Arguments ?: return
        val timeHandler = BaseApp.getApplication().assembly.getInstance(ElberexTimeHandler::class.java)

        val emptyView = root.findViewById<EmptyFrameView>(R.id.empty_view)
        // Only the clear button inside the empty view acts: it drops every filter selection and
        // tells the view model, which reloads unfiltered.
        emptyView.setOnClickListener { view ->
            when (view.id) {
                R.id.clear -> {
                    filter.arguments = emptyList()
                    viewModel.onFilterChange(emptyList())
                }
            }
        }

        val listView = root.findViewById<RecyclerView>(R.id.list)
        listView.layoutManager = LinearLayoutManager(context)

        val top = OneViewAdapter()
        val headerParticipatedContainer = OneViewAdapter()
        // Both item adapters share the same callbacks; a cancel click opens the event details,
        // just as an item click does.
        val eventsParticipated = EventListAdapter(
            itemType = 3,
            timeHandler = timeHandler,
            onItemClick = { onItemClick(it) },
            onFavoriteClick = { event, value -> onFavoriteClick(value, event) },
            onJoinClick = { onJoinClick(it) },
            onCancelClick = { onItemClick(it) }
        )
        val headerNotParticipatedContainer = OneViewAdapter()
        val bottom = OneViewAdapter()

        val eventsNotParticipated = EventListAdapter(
            itemType = 0,
            timeHandler = timeHandler,
            onItemClick = { onItemClick(it) },
            onFavoriteClick = { event, value -> onFavoriteClick(value, event) },
            onJoinClick = { onJoinClick(it) },
            onCancelClick = { onItemClick(it) }
        )

        val swipeLayout = root.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        swipeLayout.setOnRefreshListener {
            viewModel.request()
        }

        // The empty view starts in Loading until the first result arrives.
        emptyView.state = EmptyFrameView.State.Loading
        var state = emptyView.state
        val actions = ArrayList<() -> Unit>()
        val partitionClick = collapseAction(eventsParticipated)
        // Only the Assigned tab can show the calendar button. The module's default settings map is
        // written to JSON and read back with the parser's gson into EventModuleSettings, so the
        // untyped map gets typed fields; every other tab gives false.
        val hasCalendar =
            if (arguments.tab is EventTab.Assigned) {
                (configurationManager.getModuleConfiguration(module.id)?.defaultSettings as? Map<String, Any>)?.let { map ->
                    BaseApp.getApplication().assembly.getInstance(ModuleSettingsParser::class.java).run {
                        gson.fromJson(gson.toJson(map), EventModuleSettings::class.java)
                    }
                }?.isCalendarAvailable.toBoolean()
            } else false
        val inflater = LayoutInflater.from(context)
        val header = inflater.inflate(R.layout.item_calendar_btn, listView, false)
        header.findViewById<View>(R.id.calendar_btn).setOnClickListener {
            if (networkStateProvider.isConnected()) {
                analyticTracker.sendCalendarClick()
                // The calendar opens on the current time in whole seconds, e.g. 12_345_678 ms
                // becomes 12_345.
                navigate(EventsRouter.toEventCalendarScreen(EventCalendar.Day, (System.currentTimeMillis() / 1000).toInt()))
            } else {
                showMessage(Message.Resource(R.string.tasks_no_internet_connection_text))
            }
        }

        val showMoreButton = inflater.inflate(R.layout.item_plans_page_btn, listView, false)
        val showMoreBtn = showMoreButton.findViewById<ElberexButtonView>(R.id.show_more)
        val hideBtn = showMoreButton.findViewById<ElberexButtonView>(R.id.hide)
        actions.add(
            loadButtonsView(
                showMoreBtn,
                eventsParticipated,
                hideBtn
            )
        )
        showMoreBtn.setOnClickListener {
            if (networkStateProvider.isConnected()) {
                // The button is disabled while the next page of participated events loads, so
                // repeated taps don't ask for the same page again.
                showMoreBtn.isEnabled = false
                eventsParticipated.loadNextPage()
            } else {
                showMessage(CommonMessage.NoNetworkError())
            }
        }
        // The footer's hide button and the section's collapse button run the same collapse action
        // built for the participated adapter.
        hideBtn.setOnClickListener {
            partitionClick()
        }

        val partition = inflater.inflate(R.layout.item_events_group, listView, false)
        val partitionTitle = partition.findViewById<TextView>(R.id.title)
        val partitionCollapseButton = partition.findViewById<TextView>(R.id.collapse_btn)
        partitionTitle.text = context.getText(R.string.events_plans_section_name_text)
        actions.add(
            titleView(
                eventsParticipated,
                partitionCollapseButton,
                this,
                bottom,
                showMoreButton
            )
        )
        partitionCollapseButton.setOnClickListener {
            partitionClick()
        }

        val otherPartition = inflater.inflate(R.layout.item_events_group, listView, false)
        val otherPartitionTitle = otherPartition.findViewById<TextView>(R.id.title)
        val otherPartitionCollapseButton = otherPartition.findViewById<TextView>(R.id.collapse_btn)
        // The second section's title depends on the tab; on Completed it is hidden, and this
        // section never shows a collapse button.
        otherPartitionTitle.visibility = View.VISIBLE
        when (arguments.tab) {
            is EventTab.Assigned -> otherPartitionTitle.setText(R.string.events_participating_section_name_text)
            is EventTab.Available -> otherPartitionTitle.setText(R.string.events_all_events_subsection_title)
            is EventTab.Completed -> otherPartitionTitle.visibility = View.GONE
        }
        otherPartitionCollapseButton.visibility = View.GONE

        // List order: calendar header, participated title, participated events, show-more footer,
        // second-section title, other events.
        val concatAdapter = ConcatAdapter(
            top,
            headerParticipatedContainer,
            eventsParticipated,
            bottom,
            headerNotParticipatedContainer,
            eventsNotParticipated
        )
        listView.adapter = concatAdapter
        // Header views follow the non-participated adapter's size. With items, the calendar header
        // is set into top only while top is empty, so it isn't set again on each change. Example:
        // on Assigned with the calendar on, 0→5 items shows the header and title, and 5→0 removes
        // both. Without the calendar, top is cleared.
        eventsNotParticipated.addOnChangeListener { size ->
            if (size > 0) {
                if (hasCalendar) {
                    if (top.itemCount == 0) {
                        top.setView(header)
                    }
                } else {
                    top.setView(null)
                }
                headerNotParticipatedContainer.setView(otherPartition)
            } else {
                top.setView(null)
                headerNotParticipatedContainer.setView(null)
            }
        }

        eventsParticipated.addOnChangeListener(countListener(headerParticipatedContainer, partition))

        onPageShowedListener = pageShowedAction(
            eventsParticipated,
            eventsNotParticipated
        )

        actions.add(
            commitListener(
                emptyView,
                state,
                eventsNotParticipated,
                eventsParticipated,
                listView
            )
        )

        // Each flow is collected in its own coroutine on the screen's lifecycle scope, so one slow
        // flow doesn't hold up the others.
        lifeCycleScope.launch {
            viewModel.eventTypesFlow.collect(eventTypesCollector())
        }
        lifeCycleScope.launch {
            viewModel.getEventsRequestFlow(arguments.tab).collect(
                eventsRequestCollector(
                    swipeLayout,
                    state,
                    actions,
                    eventsParticipated,
                    eventsNotParticipated
                )
            )
        }
        lifeCycleScope.launch {
            viewModel.favoriteUpdateFlow.collect(
                favoriteCollector(
                    eventsParticipated,
                    eventsNotParticipated
                )
            )
        }
        lifeCycleScope.launch {
            viewModel.reloadPageFlow.collect(
                reloadCollector(
                    eventsParticipated,
                    eventsNotParticipated
                )
            )
        }
        lifeCycleScope.launch {
            viewModel.filterFlow.collect(filterCollector())
        }

        // First load; swipe-to-refresh calls the same request later.
        viewModel.request()

        addLifecycleListener(object : Screen.LifecycleListener {
            // Snapshot of the filter arguments last seen, used to tell whether the filter screen
            // changed anything.
            private var lastFilter: List<FilterOption> = emptyList()

            override fun onShowed() {
                super.onShowed()

                // Order is ignored: [A, B] and [B, A] count as unchanged.
                val arguments = filter.arguments.toList()
                // Unchanged filter: scroll to top and reset paging instead of reloading
                if (arguments.size == lastFilter.size && lastFilter.containsAll(arguments)) {
                    listView.scrollToPosition(0)
                    eventsParticipated.resetPage()
                    eventsNotParticipated.resetPage()
                } else {
                    lastFilter = arguments
                    viewModel.onFilterChange(arguments)
                }
            }

            // Taking the snapshot on hide means changes made while the filter screen is open are
            // caught on the next show.
            override fun onHided() {
                super.onHided()

                lastFilter = filter.arguments.toList()
            }
        })
    }

    override fun updateToolbar(toolbar: ElberexToolbar) {
        // The menu is inflated on every call, and the item references are taken from that newly
        // inflated menu.
        toolbar.inflateMenu(R.menu.menu_search_filter)
        filterMenuItem = toolbar.menu.findItem(R.id.filter)
        searchMenuItem = toolbar.menu.findItem(R.id.action_search)
        // If the action view is not a CustomSearchView, the method returns here: no search or
        // filter listeners are set and the filter dot is not updated.
        val customSearchView = searchMenuItem?.actionView as? CustomSearchView ?: return

        invalidateSearchState(searchQuery)

        // Sends the current text only while search is still expanded; removing it on collapse
        // drops a pending run.
        val action = Runnable {
            if (searchMenuItem?.isActionViewExpanded == true) {
                viewModel.onQueryChange(customSearchView.query.toString())
            }
        }
        searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Offline, expanding is refused by returning false, so the search view stays
                // collapsed and no query is sent.
                if (networkStateProvider.isConnected()) {
                    viewModel.onQueryChange(customSearchView.query.toString())
                    analyticTracker.sendSearchClickEvent()
                    return true
                } else {
                    showMessage(CommonMessage.NoNetworkError())
                }
                return false
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                customSearchView.removeCallbacks(action)
                // A null query tells the view model that search has ended.
                viewModel.onQueryChange(null)
                return true
            }
        })
        customSearchView.setOnQueryTextListener(queryListener(customSearchView, action))

        filterMenuItem?.actionView?.setOnClickListener {
            if (networkStateProvider.isConnected()) {
                hideKeyboard(root)
                navigate(BaseRouter.toFilterScreen(filter))
            } else {
                showMessage(CommonMessage.NoNetworkError())
            }
            // The filter click is tracked on every tap, online or not.
            analyticTracker.sendFiltersClick()
        }

        invalidateFilterState(filter)
    }

    /**
     * Shows the dot on the filter icon while any filter is set; it does nothing before the toolbar
     * menu exists.
     */
    internal fun invalidateFilterState(filter: FilterController<UnionFilter>) {
        val filterDot = filterMenuItem?.actionView?.findViewById<View>(R.id.is_new) ?: return
        if (filter.hasFilters()) {
            filterDot.visibility = View.VISIBLE
        } else {
            filterDot.visibility = View.GONE
        }
    }

    /**
     * A null query leaves the search item as it is; otherwise it is expanded and filled in without
     * submitting.
     */
    private fun invalidateSearchState(search: String?) {
        if (search == null) {
            return
        }
        searchMenuItem?.let {
            it.expandActionView()
            val view = it.actionView as? SearchView
            view?.setQuery(search, false)
        }
    }

    /**
     * Rebuilds the filter options from the loaded event types. Clearing first keeps a repeated
     * emission from adding the same filters twice. Every tab gets the required and type filters.
     * Assigned adds a status filter with Participating and Requested and no all-statuses option,
     * Completed adds one with four final statuses and that option, and Available has no status
     * filter.
     */
    internal fun updateFilterOptions(types: List<EventTypeModel>) {
        val args = (arguments as? Arguments) ?: return
        filter.clearFilters()
        val eventTypes = types.map { EventTypeFilter.Type(it.id, it.name) }
        when (args.tab) {
            is EventTab.Assigned -> {
                filter.addFilter(RequiredFilter(context))
                filter.addFilter(
                    EventStatusFilter(
                        context,
                        includeAllStatuses = false,
                        listOf(
                            EventStatusFilter.Status.Participating,
                            EventStatusFilter.Status.Requested
                        )
                    )
                )
                filter.addFilter(
                    EventTypeFilter(context, eventTypes)
                )
            }
            is EventTab.Available -> {
                filter.addFilter(RequiredFilter(context))
                filter.addFilter(
                    EventTypeFilter(context, eventTypes)
                )
            }
            is EventTab.Completed -> {
                filter.addFilter(RequiredFilter(context))
                filter.addFilter(
                    EventStatusFilter(
                        context,
                        includeAllStatuses = true,
                        listOf(
                            EventStatusFilter.Status.Participated,
                            EventStatusFilter.Status.Missed,
                            EventStatusFilter.Status.Rejected,
                            EventStatusFilter.Status.WaitConfirm
                        )
                    )
                )
                filter.addFilter(
                    EventTypeFilter(context, eventTypes)
                )
            }
        }
    }

    /**
     * Forwards to the action set up in onCreate for the two item adapters.
     */
    override fun onPageShowed() {
        onPageShowedListener()
    }

    /**
     * Only adding to favorites is tracked, but both adding and removing go to the view model.
     */
    private fun onFavoriteClick(value: Boolean, item: EventModel) {
        if (value) {
            analyticTracker.sendAddToFavoriteEvent()
        }
        viewModel.onFavoriteClick(item, value)
    }

    private fun onJoinClick(event: EventModel) {
        analyticTracker.sendParticipateClickEvent()
        // The join request carries the module id along with the event.
        viewModel.onJoinClick(module.id, event)
    }

    /**
     * Offline, details still open for events marked hasOffline; any other event shows the
     * no-network message.
     */
    private fun onItemClick(event: EventModel) = if (!networkStateProvider.isConnected() && !event.hasOffline) {
        showMessage(CommonMessage.NoNetworkError())
    } else {
        hideKeyboard(root)
        navigate(EventsRouter.toEventDetailsScreen(event.id))
    }

    /**
     * The filter dot is refreshed right after the options are rebuilt, so it matches the new
     * filter set.
     */
    private fun EventsListScreen.eventTypesCollector() = object : FlowCollector<List<EventTypeModel>> {
        override suspend fun emit(value: List<EventTypeModel>) {
            updateFilterOptions(value)
            invalidateFilterState(filter)
        }
    }

    /**
     * The tab picks the events request, the filter options, the section titles and whether the
     * calendar can appear.
     */
    class Arguments(val tab: EventTab) : ScreenArguments
}
