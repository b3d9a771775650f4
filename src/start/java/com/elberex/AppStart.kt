/*
 * Runs the app inside Robolectric, both for manual starts and for the tests. startApp brings up
 * the events stub server and the main activity. idleUntil advances the main looper while waiting
 * for background work. shownTexts flattens the visible view tree into lines of text. The
 * qualifiers give the screen a size of 400 by 1400 dp.
 */
package com.elberex

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.view.children
import com.elberex.events.MainActivity
import com.elberex.events.R
import com.elberex.stubs.EventsStubServer
import java.net.URI
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the events stub server, opens the app's launcher activity
 * under Robolectric, with -Dlink=... as its deeplink, and prints the texts that the shown screen
 * holds, buttons in brackets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // An empty link property counts as no link.
        val activity = startApp(System.getProperty("link")?.takeIf { it.isNotEmpty() })
        // The condition defaults to false, so this idles for the full 3000 ms.
        idleUntil(3000)
        println(shownTexts(activity.window.decorView).joinToString("\n"))
    }
}

/** Starts the stub server with fresh data at the app's server setting, then the app. */
fun startApp(link: String? = null): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    EventsStubServer.start(URI(context.getString(R.string.events_server_url)).port)
    val intent = Intent(context, MainActivity::class.java).apply { link?.let { data = Uri.parse(it) } }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Runs the main looper, its clock with it, until the condition holds or the time is up. */
fun idleUntil(millis: Long = 5000, condition: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        // Each pass moves the paused main looper's clock ahead 50 ms and runs whatever falls due.
        // The real sleep gives the IO threads time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return true
        Thread.sleep(20)
    }
    // One last check, so a condition met on the final pass still counts.
    return condition()
}

fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> view.children.flatMap { shownTexts(it) }.toList()
    // CompoundButton is checked before Button because it is a Button subclass. A checked box reads
    // as [x] Sport.
    view is CompoundButton -> listOf("[${if (view.isChecked) "x" else " "}] ${view.text}")
    view is Button -> listOf("[${view.text}]")
    view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
    else -> emptyList()
}
