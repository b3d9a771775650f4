// Stand-in for the events backend server, which can't be had here.
// Used by the tests and the start command; serves the data in stubs/events.json.
package com.elberex.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId

object EventsStubServer {
    private const val PAGE_SIZE = 3
    private const val SERVER_KEY = "events.stub.server"
    private val gson = GsonBuilder().serializeNulls().create()
    private val tabs: Map<String, Set<String?>> = mapOf(
        "assigned" to setOf("participating", "requested"),
        "available" to setOf(null),
        "completed" to setOf("participated", "missed", "rejected", "wait_confirm"),
    )
    private var server: HttpServer? = null
    private var types = emptyList<EventType>()
    private var events = emptyList<Event>()

    private class EventType(val id: Int, val name: String, val color: String)

    // In the file, events have day, from and to instead of start and end, no color,
    // and leave out false flags and null status.
    private class Event(
        val id: Int, val name: String, val description: String, val typeId: Int, var color: String,
        val status: String?, var joined: Boolean, var favorite: Boolean, val required: Boolean,
        val hasOffline: Boolean, var start: Long, var end: Long,
    )

    private class Data(val types: List<EventType>, val events: List<JsonObject>)

    private class Page(val items: List<Event>, val prev: Int?, val next: Int?)

    fun start(port: Int) {
        synchronized(this) {
            val data = gson.fromJson(File("stubs/events.json").readText(), Data::class.java)
            types = data.types
            events = data.events.map { json ->
                val date = LocalDate.now().plusDays(json["day"].asLong)
                fun epoch(key: String) = date.atTime(json[key].asInt, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
                gson.fromJson(json, Event::class.java).apply {
                    color = types.first { it.id == typeId }.color
                    start = epoch("from")
                    end = epoch("to")
                }
            }.sortedBy { it.start }
            // Robolectric loads this object once per sandbox: a server of another sandbox is
            // stopped, found through the JVM-wide system properties.
            if (server == null) {
                (System.getProperties()[SERVER_KEY] as? HttpServer)?.stop(0)
                server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                    createContext("/") { handle(it) }
                    start()
                }
                System.getProperties()[SERVER_KEY] = server
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.groupBy(
                { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) },
                { URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) },
            )
            synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path, params) }
        } catch (e: Exception) {
            400 to mapOf("error" to e.toString())
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, params: Map<String, List<String>>): Pair<Int, Any> {
        val notFound = 404 to mapOf("error" to "Not found")
        val parts = path.trim('/').split('/')
        if (method == "GET" && parts == listOf("events")) return 200 to listEvents(params)
        if (method == "GET" && parts == listOf("types")) return 200 to types
        if (method == "GET" && parts == listOf("calendar")) {
            val from = params.getValue("from")[0].toLong()
            val to = params.getValue("to")[0].toLong()
            return 200 to events.filter { it.start < to && it.end > from }
        }
        if (parts[0] != "events" || parts.size !in 2..3) return notFound
        val event = events.find { it.id.toString() == parts[1] } ?: return notFound
        val action = parts.getOrNull(2)
        when {
            method == "GET" && action == null -> {}
            method == "POST" && action == "favorite" -> event.favorite = params.getValue("value")[0].toBooleanStrict()
            method == "POST" && action == "join" -> event.joined = true
            else -> return notFound
        }
        return 200 to event
    }

    private fun listEvents(params: Map<String, List<String>>): Page {
        val tab = tabs[params["tab"]?.first()].orEmpty()
        val joined = params["section"]?.first() == "plans"
        val query = params["query"]?.first().orEmpty()
        val filters = params["filter"].orEmpty().groupBy({ it.substringBefore(':') }, { it.substringAfter(':') })
        val found = events.filter { e ->
            e.status in tab && e.joined == joined &&
                (e.name.contains(query, ignoreCase = true) || e.description.contains(query, ignoreCase = true)) &&
                filters.all { (key, values) -> values.any { matches(e, key, it) } }
        }
        val page = params["page"]?.first()?.toInt() ?: 0
        val next = if (found.size > (page + 1) * PAGE_SIZE) page + 1 else null
        return Page(found.drop(page * PAGE_SIZE).take(PAGE_SIZE), if (page > 0) page - 1 else null, next)
    }

    private fun matches(e: Event, key: String, value: String) = when (key) {
        "required" -> e.required.toString() == value
        "status" -> value == "all" || e.status == value
        "type" -> e.typeId.toString() == value
        else -> false
    }
}
