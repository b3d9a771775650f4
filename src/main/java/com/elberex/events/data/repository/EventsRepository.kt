/*
 * Talks to the events server over HttpURLConnection, using Gson for JSON, and keeps the latest
 * copy of each event fetched singly, by page or by an update. Every public call goes through call,
 * which builds the query string, throws on any status but 200 and returns the body. getEvents
 * turns a server page into a PagedSource.Page so that PagedSource can chain it.
 */
package com.elberex.events.data.repository

import android.content.Context
import com.elberex.core.paging.PagedSource
import com.elberex.core.providers.filter.FilterOption
import com.elberex.events.R
import com.elberex.events.data.models.EventTab
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

data class EventModel(
    val id: Int,
    val name: String,
    val description: String,
    val typeId: Int,
    val color: String,
    val status: String?,
    val joined: Boolean,
    val favorite: Boolean,
    val required: Boolean,
    val hasOffline: Boolean,
    val start: Int,
    val end: Int
)

data class EventTypeModel(val id: Int, val name: String, val color: String)

/**
 * The events server's client; calls block. Fetched events are kept for showing offline.
 */
class EventsRepository(context: Context) {

    private val baseUrl = context.getString(R.string.events_server_url)
    private val gson = Gson()
    /**
     * Latest fetched copy of each event by id; getCalendarEvents and getEventTypes do not add to
     * it.
     */
    private val offline = HashMap<Int, EventModel>()

    private class EventsPage(val items: List<EventModel>, val prev: Int?, val next: Int?)

    fun getEvents(tab: EventTab, plans: Boolean, page: Int, query: String?, filter: List<FilterOption>): PagedSource.Page<Int, EventModel> {
        // E.g. Available, plans, page 2, query "a b" and option status=missed give
        // tab=available&section=plans&page=2&query=a+b&filter=status%3Amissed.
        val params = listOf("tab" to tab.key, "section" to if (plans) "plans" else "other", "page" to "$page") +
            listOfNotNull(query?.let { "query" to it }) + filter.map { "filter" to "${it.key}:${it.value}" }
        val result = gson.fromJson(call("GET", "events", params), EventsPage::class.java)
        return PagedSource.Page(result.items.onEach(::keep), result.prev, result.next)
    }

    fun getEvent(id: Int): EventModel = keep(gson.fromJson(call("GET", "events/$id"), EventModel::class.java))

    /**
     * Null when the event was never fetched or its kept copy has hasOffline false.
     */
    fun getOfflineEvent(id: Int): EventModel? = synchronized(offline) { offline[id]?.takeIf { it.hasOffline } }

    /**
     * A TypeToken carries the element type, which a plain List class would lose to erasure.
     */
    fun getEventTypes(): List<EventTypeModel> =
        gson.fromJson(call("GET", "types"), object : TypeToken<List<EventTypeModel>>() {}.type)

    fun setFavorite(id: Int, value: Boolean): EventModel =
        keep(gson.fromJson(call("POST", "events/$id/favorite", listOf("value" to "$value")), EventModel::class.java))

    fun join(moduleId: Int, id: Int): EventModel =
        keep(gson.fromJson(call("POST", "events/$id/join", listOf("module" to "$moduleId")), EventModel::class.java))

    /** The events that overlap the range, in epoch seconds. */
    fun getCalendarEvents(from: Int, to: Int): List<EventModel> =
        gson.fromJson(call("GET", "calendar", listOf("from" to "$from", "to" to "$to")), object : TypeToken<List<EventModel>>() {}.type)

    private fun keep(event: EventModel) = event.also { synchronized(offline) { offline[it.id] = it } }

    private fun call(method: String, path: String, params: List<Pair<String, String>> = emptyList()): String {
        // Only values are URL-encoded; keys go in as written.
        val query = params.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
        // The ? is added even when there are no parameters.
        val connection = URL("$baseUrl$path?$query").openConnection() as HttpURLConnection
        connection.requestMethod = method
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // PagedSource's load catches this, which lets the page key be requested again.
                throw IllegalStateException("$method $path: ${connection.responseCode}")
            }
            return connection.inputStream.reader().use { it.readText() }
        } finally {
            // Runs whether reading succeeds or throws.
            connection.disconnect()
        }
    }
}
