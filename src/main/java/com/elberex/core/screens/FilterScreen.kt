/*
 * Builds the filter list at creation: a title for each filter and a check box for each option,
 * with each box paired with its option. Apply replaces the controller's chosen options with the
 * checked ones, in display order. The toolbar's back leaves them unchanged.
 */
package com.elberex.core.screens

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.elberex.common_utils.navigation.Navigation
import com.elberex.core.experemental.screens.ElberexScreen
import com.elberex.core.providers.filter.FilterController
import com.elberex.core.providers.filter.FilterOption
import com.elberex.core.view.ElberexToolbar
import com.elberex.events.R
import com.elberex.screens.ScreenArguments

/**
 * Each filter's title and options, checked from the controller's arguments; Apply sets the
 * arguments to the checked options and goes back.
 */
class FilterScreen : ElberexScreen() {

    /**
     * Not attached here; ScreenActivity adds the root to its container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.screen_filter, container, false)

    override fun onCreate() {
        // arguments must be an Arguments, as BaseRouter.toFilterScreen passes.
        val filter = (arguments as Arguments).filter
        val container = root.findViewById<LinearLayout>(R.id.filters)
        val boxes = ArrayList<Pair<CheckBox, FilterOption>>()
        filter.filters.forEach { union ->
            container.addView(TextView(context).apply { text = union.title })
            union.options.forEach { option ->
                val box = CheckBox(context).apply {
                    text = option.title
                    // FilterOption is a data class, so a chosen option matches by key, value and
                    // title, not by identity.
                    isChecked = option in filter.arguments
                }
                container.addView(box)
                boxes.add(box to option)
            }
        }
        root.findViewById<ElberexToolbar>(R.id.toolbar).setNavigationOnClickListener { navigate(Navigation.Back()) }
        root.findViewById<View>(R.id.apply).setOnClickListener {
            filter.arguments = boxes.filter { it.first.isChecked }.map { it.second }
            navigate(Navigation.Back())
        }
    }

    class Arguments(val filter: FilterController<*>) : ScreenArguments
}
