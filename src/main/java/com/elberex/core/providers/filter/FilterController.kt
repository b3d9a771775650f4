/*
 * Holds the filters a list offers and the options chosen from them; the filter screen writes the
 * chosen ones back into arguments.
 */
package com.elberex.core.providers.filter

import com.elberex.core.providers.filter.data.UnionFilter

/** One option of a filter; key and value name it to the server. */
data class FilterOption(val key: String, val value: String, val title: String)

/**
 * The filters that a list offers, and in arguments the options chosen from them.
 */
class FilterController<T : UnionFilter> {

    val filters = ArrayList<T>()

    var arguments: List<FilterOption> = emptyList()

    /**
     * True when any options are chosen, whatever filters are offered.
     */
    fun hasFilters() = arguments.isNotEmpty()

    fun clearFilters() = filters.clear()

    fun addFilter(filter: T) {
        filters.add(filter)
    }
}
