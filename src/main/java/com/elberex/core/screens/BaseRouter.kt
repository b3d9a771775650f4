/*
 * Opens the filter screen with the controller itself, so choices made there land in it.
 */
package com.elberex.core.screens

import com.elberex.common_utils.navigation.Navigation
import com.elberex.core.providers.filter.FilterController

object BaseRouter {
    fun toFilterScreen(filter: FilterController<*>) = Navigation.Forward(FilterScreen::class.java, FilterScreen.Arguments(filter))
}
