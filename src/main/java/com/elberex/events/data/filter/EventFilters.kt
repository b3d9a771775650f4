/*
 * Status and type filters for event lists, with each option under the server key status or type.
 */
package com.elberex.events.data.filter

import android.content.Context
import androidx.annotation.StringRes
import com.elberex.core.providers.filter.FilterOption
import com.elberex.core.providers.filter.data.UnionFilter
import com.elberex.events.R

/**
 * The statuses to filter by; with includeAllStatuses an "All statuses" option comes first.
 */
class EventStatusFilter(context: Context, includeAllStatuses: Boolean, statuses: List<Status>) : UnionFilter(
    context.getString(R.string.filter_status_text),
    (if (includeAllStatuses) listOf(FilterOption("status", "all", context.getString(R.string.filter_all_statuses_text))) else emptyList()) +
        statuses.map { FilterOption("status", it.key, context.getString(it.title)) }
) {
    // key is the value sent for a status; e.g. with includeAllStatuses and [Missed], the options
    // send status:all and status:missed.
    enum class Status(val key: String, @StringRes val title: Int) {
        Participating("participating", R.string.status_participating_text),
        Requested("requested", R.string.status_requested_text),
        Participated("participated", R.string.status_participated_text),
        Missed("missed", R.string.status_missed_text),
        Rejected("rejected", R.string.status_rejected_text),
        WaitConfirm("wait_confirm", R.string.status_wait_confirm_text)
    }
}

/**
 * Each type's id becomes the option value as text and its name the title; e.g. Type(3, name) sends
 * type:3.
 */
class EventTypeFilter(context: Context, types: List<Type>) : UnionFilter(
    context.getString(R.string.filter_type_text),
    types.map { FilterOption("type", "${it.id}", it.name) }
) {
    class Type(val id: Int, val name: String)
}
