/*
 * Hosts the event calendar as a two-tab pager with a month tab and a day tab. It keeps the
 * toolbar's today button styled to match the tab on screen. Tabs that implement
 * ScrollToCurrentDateListener receive isTodayListener, report whether they show today, and scroll
 * to the current date when the button is pressed. The month tab gets showDay, which switches to
 * the day tab and asks it to load a date. The first tab is chosen from Arguments in a posted task
 * after the tabs are set.
 */
package com.elberex.events.screens.calendar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elberex.common_utils.navigation.Navigation
import com.elberex.core.experemental.screens.ElberexPagerScreen
import com.elberex.core.view.ElberexButtonView
import com.elberex.core.view.ElberexToolbar
import com.elberex.events.R
import com.elberex.events.data.models.CalendarTab
import com.elberex.events.screens.calendar.day.CalendarDayScreen
import com.elberex.events.screens.calendar.month.CalendarMonthScreen
import com.elberex.screens.ScreenArguments

class EventsCalendarScreen : ElberexPagerScreen() {

    /**
     * The button gets the grey outline style while the visible page shows today and the plain
     * Button style otherwise. The button is looked up on every call.
     */
    val isTodayListener: (Boolean) -> Unit = { isToday ->
        val todayButton = root.findViewById<ElberexButtonView>(R.id.today_btn)
        if (isToday) {
            todayButton.setTextAppearance(R.style.ButtonOutlineGrey)
        } else {
            todayButton.setTextAppearance(R.style.Button)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.screen_events_calendar, container, false)
    }

    override fun onPageChanged(item: ScreenPagerAdapter.TabItem, position: Int) {
        super.onPageChanged(item, position)
        // Posted to the root view's queue, so the new tab is asked whether it shows today after
        // the page-change call returns, not during it.
        root.post {
            (item.screen as? ScrollToCurrentDateListener)?.let {
                isTodayListener(it.getIsToday())
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val toolbar = root.findViewById<ElberexToolbar>(R.id.toolbar)
        val todayButton = root.findViewById<ElberexButtonView>(R.id.today_btn)
        toolbar.setNavigationOnClickListener {
            navigate(Navigation.Back())
        }
        todayButton.setOnClickListener {
            val current = currentTab
            if (current is ScrollToCurrentDateListener) {
                current.scrollToCurrentDate()
            }
        }
        toolbar.title = context.getString(R.string.event_calendar_text)

        // date is Unix seconds, as at the call below. If the adapter has no CalendarDayScreen tab,
        // nothing happens, and the tab is not switched either.
        fun showDay(date: Int) {
            (adapter.getItem(CalendarDayScreen::class.java)?.screen as? CalendarDayScreen)?.let {
                showTab(CalendarDayScreen::class.java)
                it.requestDay(date)
            }
        }

        // The month screen gets showDay so it can open a date in the day tab.
        val month = createTab(
            tabName = context.getString(R.string.event_calendar_month_text),
            clazz = CalendarMonthScreen::class.java,
            arguments = CalendarMonthScreen.Arguments(::showDay)
        )

        val day = createTab(
            tabName = context.getString(R.string.events_calendar_day_text),
            clazz = CalendarDayScreen::class.java
        )

        setTabs(listOf(month, day))
        // This must follow setTabs, so that the adapter items exist. Only tabs that implement the
        // interface get the listener.
        adapter.items.forEach { (it.screen as? ScrollToCurrentDateListener)?.setIsTodayListener(isTodayListener) }

        // Posted so it runs after the tabs are set. Arguments of another type leave the default
        // tab. Any tab other than Month opens today's day view, with milliseconds divided down to
        // seconds and truncated to Int.
        root.post {
            (arguments as? Arguments)?.let {
                if (it.tab is CalendarTab.Month) {
                    showTab(CalendarMonthScreen::class.java)
                } else {
                    showDay((System.currentTimeMillis() / 1000).toInt())
                }
            }
        }
    }

    /**
     * The contract between the host's today button and a calendar tab.
     */
    interface ScrollToCurrentDateListener {
        fun getIsToday(): Boolean

        fun scrollToCurrentDate()

        fun setIsTodayListener(callback: (Boolean) -> Unit)
    }

    /**
     * tab selects the tab shown when the screen opens.
     */
    class Arguments(val tab: CalendarTab) : ScreenArguments
}
