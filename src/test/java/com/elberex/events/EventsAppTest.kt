/*
 * Drives the whole events app through Robolectric. Each test starts the app against the stub
 * server, waits for texts to appear and taps views by their text, as a user would. The helpers
 * find views by text, click the nearest clickable ancestor, and switch the reported network on and
 * off. The class turns the network back on after each test.
 */
package com.elberex.events

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elberex.commonresources.views.ExpandableTextView
import com.elberex.core.app.BaseApp
import com.elberex.core.parser.Deeplink
import com.elberex.core.services.configuration.ConfigurationManager
import com.elberex.core.view.ElberexToolbar
import com.elberex.events.data.repository.EventsRepository
import com.elberex.events.deeplinks.EventCalendar
import com.elberex.events.deeplinks.EventCategory
import com.elberex.events.deeplinks.EventsParser
import com.elberex.idleUntil
import com.elberex.shownTexts
import com.elberex.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

fun texts(activity: Activity) = shownTexts(activity.window.decorView)

/**
 * Waits up to idleUntil's default of 5000 ms for all the texts to be shown at once.
 */
fun Activity.shows(vararg text: String) = idleUntil { texts(this).containsAll(text.toList()) }

/** The shown views with this text (a button's text without brackets). */
fun Activity.views(text: String) = ArrayList<View>().also {
    // Matching is by containment and ignores case, so a view's text only needs to include the
    // search text.
    window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
}.filter { it.isShown }

/**
 * The row is the direct parent of the first matching view.
 */
fun Activity.row(text: String) = views(text).firstOrNull()?.parent as? View

/** Clicks the first of these views that is, or lies in, a clickable view. */
fun Activity.tap(text: String) {
    // Throws NoSuchElementException when no matching view has a clickable ancestor. The 300 ms
    // idle lets the work started by the click run.
    views(text).firstNotNullOf { view -> generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } }.performClick()
    idleUntil(300)
}

fun offline(value: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // A null active network reads as offline; otherwise a connected mobile network is reported.
    shadowOf(manager).setActiveNetworkInfo(if (value) null else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
}

const val NO_NETWORK = "No internet connection"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EventsAppTest {

    /**
     * Restores the network so the next test starts online.
     */
    @After
    fun online() = offline(false)

    @Test
    fun startShowsHomeTabsAndAssignedEvents() {
        val app = startApp()
        assertTrue(app.shows("Assigned", "Available", "Completed", "[Calendar]", "My plans", "Safety Basics Course", "Assigned to me", "First Aid Workshop"))
    }

    @Test
    fun myPlansPagesByShowMoreAndFolds() {
        val app = startApp()
        assertTrue(app.shows("[Show more]", "Team Planning Session"))
        // Offline, show more is refused with the network toast. Online, it loads the last page, so
        // the button then disappears.
        offline(true)
        app.tap("Show more")
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast())
        offline(false)
        app.tap("Show more")
        assertTrue(app.shows("Project Review"))
        assertFalse("[Show more]" in texts(app))
        // Hide folds My plans and its button then reads Expand; expanding brings back the rows and
        // the Hide button.
        app.tap("Hide")
        assertFalse("Project Review" in texts(app))
        app.tap("Expand")
        assertTrue(app.shows("Project Review", "[Hide]", "Collapse"))
    }

    @Test
    fun otherEventsPageInAndPullToRefreshReloads() {
        val app = startApp()
        assertTrue(app.shows("Public Speaking Course"))
        // Joins event 5 in module 7 through the repository on another thread and waits for it, so
        // only a reload can show the change.
        Thread { BaseApp.getApplication().assembly.getInstance(EventsRepository::class.java).join(7, 5) }.apply { start() }.join()
        val swipe = app.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        // Setting isRefreshing does not call the refresh listener, so the test invokes the
        // listener from the private field, as a pull would.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Passes once the spinner stops and the joined event's row shows a cancel button.
        assertTrue(idleUntil { !swipe.isRefreshing && app.row("First Aid Workshop")?.findViewById<View>(R.id.cancel)?.isShown == true })
    }

    @Test
    fun searchFiltersByQueryAndNeedsNetwork() {
        val app = startApp()
        app.shows("First Aid Workshop")
        val search = app.findViewById<ElberexToolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        offline(true)
        // Offline, the search refuses to expand and shows the network toast.
        search.expandActionView()
        assertFalse(search.isActionViewExpanded)
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast())
        offline(false)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("run", false)
        assertTrue(idleUntil { texts(app).let { "Morning Run" in it && "First Aid Workshop" !in it } })
        search.collapseActionView()
        assertTrue(app.shows("First Aid Workshop"))
        assertTrue(ShadowLog.getLogsForTag("EventsAnalytics").any { it.msg == "search_click" })
    }

    @Test
    fun filtersReloadTheListAndClearDropsThem() {
        val app = startApp()
        app.shows("First Aid Workshop")
        app.tap("Filter")
        assertTrue(app.shows("Required", "[ ] Required", "Status", "[ ] Participating", "[ ] Requested", "Event type", "[ ] Sport"))
        // Applying the Sport type leaves only matching events and shows the is_new dot.
        app.tap("Sport")
        app.tap("Apply")
        assertTrue(idleUntil { texts(app).let { "Morning Run" in it && "Safety Basics Course" !in it } })
        val dot = app.findViewById<View>(R.id.is_new)
        assertTrue(dot.isShown)
        app.tap("Filter")
        // With Required added, nothing matches, which gives the empty view and its Clear button.
        app.tap("Required")
        app.tap("Apply")
        assertTrue(app.shows("Nothing found", "[Clear]"))
        // Clear drops every option: the full list returns and the dot hides.
        app.tap("Clear")
        assertTrue(app.shows("Safety Basics Course", "First Aid Workshop"))
        assertFalse(dot.isShown)
    }

    @Test
    fun favouriteAndJoinAreStored() {
        val app = startApp()
        app.shows("First Aid Workshop")
        val row = app.row("First Aid Workshop")!!
        row.findViewById<View>(R.id.favorite).performClick()
        row.findViewById<View>(R.id.join).performClick()
        assertTrue(idleUntil { app.row("First Aid Workshop")?.findViewById<View>(R.id.cancel)?.isShown == true })
        assertTrue(idleUntil { app.row("First Aid Workshop")?.findViewById<android.widget.CheckBox>(R.id.favorite)?.isChecked == true })
        assertTrue(ShadowLog.getLogsForTag("EventsAnalytics").map { it.msg }.containsAll(listOf("add_to_favorite", "participate_click")))
    }

    @Test
    fun detailsShowTheEventAndFoldItsDescription() {
        val app = startApp()
        app.shows("Team Planning Session")
        offline(true)
        // The event that is not available offline gives the network toast, while Safety Basics
        // Course opens.
        app.tap("Team Planning Session")
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast())
        app.tap("Safety Basics Course")
        val text = app.findViewById<TextView>(R.id.expand_text)
        // The long description starts folded to 3 lines with a More button, and each tap on More
        // switches between all lines and 3.
        assertTrue(app.shows("[More]") && text.text.startsWith("This course covers") && text.maxLines == 3)
        app.tap("More")
        assertEquals(Int.MAX_VALUE, text.maxLines)
        app.tap("More")
        assertEquals(3, text.maxLines)
        assertThrows(IllegalArgumentException::class.java) { app.findViewById<ExpandableTextView>(R.id.description).orientation = LinearLayout.HORIZONTAL }
        offline(false)
        app.onBackPressed()
        app.tap("Team Planning Session")
        // Back online, the short description is shown whole, with no More button.
        assertTrue(app.shows("Plan the goals of the team for next month.") && "[More]" !in texts(app))
    }

    @Test
    fun calendarShowsDaysAndMonths() {
        val app = startApp()
        app.shows("[Calendar]")
        app.tap("Calendar")
        val today = LocalDate.now()
        // Uses the same pattern as CalendarDayViewModel's titles, so both follow the default
        // locale.
        fun title(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("EEE, d MMMM yyyy"))
        val todayButton = app.findViewById<TextView>(R.id.today_btn)
        // On today's page the Today button text is grey; one day ahead, it is not.
        assertTrue(app.shows(title(today)) && app.views("Safety Basics Course").isNotEmpty() && todayButton.currentTextColor == GREY)
        app.tap(">")
        assertTrue(app.shows(title(today.plusDays(1))) && app.views("Team Planning Session").isNotEmpty() && todayButton.currentTextColor != GREY)
        app.tap("Today")
        assertTrue(app.shows(title(today)))
        app.tap("Safety Basics Course")
        assertTrue(app.shows("[More]"))
        app.onBackPressed()
        app.tap("Month")
        val month = today.format(DateTimeFormatter.ofPattern("LLLL yyyy"))
        assertTrue(app.shows(month, "Mon", "Sun"))
        // The search is limited to the month title's parent, and the exact-text check skips texts
        // that merely contain 20. Clicking the cell's parent opens that day.
        ArrayList<View>().also { (app.views(month).first().parent as View).findViewsWithText(it, "20", View.FIND_VIEWS_WITH_TEXT) }
            .first { (it as TextView).text == "20" }.let { (it.parent as View).performClick() }
        assertTrue(app.shows(title(today.withDayOfMonth(20))))
        app.onBackPressed()
        assertTrue(app.shows("My plans"))
    }

    @Test
    fun deeplinksOpenWhatTheyPointTo() {
        assertTrue(startApp("elberex://events/available").shows("Chess Club"))
        // A category link that carries an id opens that event's details.
        assertTrue(startApp("elberex://events/completed/13").shows("Fire Drill", "Practice leaving the building quickly."))
        assertTrue(startApp("elberex://events/calendar").shows("Event calendar"))
        @Suppress("UNCHECKED_CAST")
        val settings = BaseApp.getApplication().assembly.getInstance(ConfigurationManager::class.java)
            .getSupportModuleConfiguration("events")!!.defaultSettings as MutableMap<String, Any>
        // Turning off isCalendarAvailable in the module's default settings makes a calendar link
        // open the home screen, without the Calendar button.
        settings["isCalendarAvailable"] = false
        val app = startApp("elberex://events/calendar")
        assertTrue(app.shows("Safety Basics Course") && "Event calendar" !in texts(app) && "[Calendar]" !in texts(app))
        val parser = EventsParser()
        assertEquals(null, parser.parse(Deeplink(Uri.parse("elberex://events"))).category)
        parser.parse(Deeplink(Uri.parse("elberex://events/other/5/calendar"))).run {
            // Expects an unknown category to fall back to Assigned and a trailing calendar segment
            // to give Disabled.
            assertTrue(category == EventCategory.Assigned && id == 5 && calendar == EventCalendar.Disabled)
        }
        // A segment that is not a number in the id position leaves the id null.
        assertEquals(null, parser.parse(Deeplink(Uri.parse("elberex://events/completed/calendar"))).id)
    }
}

/**
 * The colour the Today button text is expected to have on today's page.
 */
const val GREY = 0xFF9E9E9E.toInt()
