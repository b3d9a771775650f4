/*
 * Shows events one day per page in a ViewPager2. The previous and next buttons step one page, and
 * a page-change callback is given the adapter, the date label and this screen. Pages come from the
 * view model's pageFlow, which is collected into the adapter within the screen's lifecycle scope.
 * requestDay and scrollToCurrentDate both ask the view model to load a day given in Unix seconds.
 * The screen also implements the host's today contract: setIsTodayListener stores the host
 * callback, and getIsToday reads the current page's item.
 */
package com.elberex.events.screens.calendar.day

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.elberex.common_utils.notification.Message
import com.elberex.core.app.BaseApp
import com.elberex.core.experemental.screens.ElberexScreen
import com.elberex.core.experemental.screens.viewmodel.lifeCycleScope
import com.elberex.core.experemental.screens.viewmodel.viewModels
import com.elberex.core.services.network.NetworkStateProvider
import com.elberex.events.EventsRouter
import com.elberex.events.R
import com.elberex.events.screens.calendar.EventsCalendarScreen
import kotlinx.coroutines.launch

class CalendarDayScreen : ElberexScreen(), EventsCalendarScreen.ScrollToCurrentDateListener {

    /**
     * A no-op until setIsTodayListener replaces it with the host's callback.
     */
    var isCurrentDayCallback: (Boolean) -> Unit = {}

    /**
     * Resolved from the app assembly on first use, which is the first attempt to open an event.
     */
    private val networkStateProvider: NetworkStateProvider by lazy {
        BaseApp.getApplication().assembly.getInstance(NetworkStateProvider::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.screen_calendar_day_pager, container, false)
    }

    override fun onCreate() {
        val listView = root.findViewById<ViewPager2>(R.id.list)
        val buttonPrev = root.findViewById<View>(R.id.left)
        val buttonNext = root.findViewById<View>(R.id.right)
        val dateView = root.findViewById<TextView>(R.id.date)

        // Details open only when the network is connected. Otherwise a no-connection message is
        // shown and nothing is navigated.
        fun openEvent(id: Int) {
            if (networkStateProvider.isConnected()) {
                navigate(EventsRouter.toEventDetailsScreen(id))
            } else {
                showMessage(Message.Resource(R.string.tasks_no_internet_connection_text))
            }
        }

        val pageAdapter = DayAdapter(::openEvent)
        val callback = DayPageChangeCallback(pageAdapter, dateView, this)
        listView.registerOnPageChangeCallback(callback)
        listView.adapter = pageAdapter

        // ViewPager2 clamps currentItem to the adapter's range, so pressing previous on the first
        // page keeps that page.
        buttonPrev.setOnClickListener {
            listView.currentItem = listView.currentItem - 1
        }

        buttonNext.setOnClickListener {
            listView.currentItem = listView.currentItem + 1
        }

        // Runs for as long as lifeCycleScope does, feeding each emitted page set to
        // DayPagesCollector with this coroutine's scope.
        lifeCycleScope.launch {
            viewModel.pageFlow.collect(DayPagesCollector(pageAdapter, this))
        }
        super.onCreate()
    }

    fun requestDay(date: Int) {
        viewModel.requestDay(date)
    }

    /**
     * This does nothing until onCreate has attached a DayAdapter. After that it requests the
     * current time in seconds, truncated to Int.
     */
    override fun scrollToCurrentDate() {
        val listView = root.findViewById<ViewPager2>(R.id.list)
        val pageAdapter = listView.adapter as? DayAdapter
        if (pageAdapter != null) {
            viewModel.requestDay((System.currentTimeMillis() / 1000).toInt())
        }
    }

    override fun setIsTodayListener(callback: (Boolean) -> Unit) {
        isCurrentDayCallback = callback
    }

    /**
     * Returns false when there is no DayAdapter, when the current position has no item, or when
     * any Throwable is raised, such as a lookup on the root before the view exists.
     */
    override fun getIsToday(): Boolean {
        return try {
            val listView = root.findViewById<ViewPager2>(R.id.list)
            (listView.adapter as? DayAdapter)
                ?.getItemByPosition(listView.currentItem)
                ?.isToday ?: false
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Shared by requestDay, scrollToCurrentDate and the page collector in onCreate.
     */
    val viewModel: CalendarDayViewModel by viewModels()
}
