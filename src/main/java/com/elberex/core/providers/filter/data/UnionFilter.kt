/*
 * A titled group of filter options; RequiredFilter offers a single required=true option titled
 * like the group.
 */
package com.elberex.core.providers.filter.data

import android.content.Context
import com.elberex.core.providers.filter.FilterOption
import com.elberex.events.R

/** A filter whose options are joined: an item matches when it matches any chosen option. */
open class UnionFilter(val title: String, val options: List<FilterOption>)

class RequiredFilter(context: Context) : UnionFilter(
    context.getString(R.string.filter_required_text),
    listOf(FilterOption("required", "true", context.getString(R.string.filter_required_text)))
)
