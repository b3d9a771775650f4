/*
 * Reads a link's path one segment per access; e.g. for /events/12 the reads give "events", "12",
 * then null.
 */
package com.elberex.core.parser

import android.net.Uri

/**
 * A link into the app; nextSegmentOrNull walks its path segments, one per read.
 */
class Deeplink(val url: Uri) {

    private var position = 0

    val nextSegmentOrNull: String?
        get() = url.pathSegments.getOrNull(position++)
}

interface LinkParser<T> {
    fun parse(deeplink: Deeplink): T
}
