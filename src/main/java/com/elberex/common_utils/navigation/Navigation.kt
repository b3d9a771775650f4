/*
 * Requests that a ScreenActivity acts on; Forward carries the screen class to create and its
 * optional arguments.
 */
package com.elberex.common_utils.navigation

import com.elberex.core.experemental.screens.ElberexScreen
import com.elberex.screens.ScreenArguments

sealed class Navigation {
    /** Closes the top screen. */
    class Back : Navigation()

    /** Opens a screen over the current one. */
    class Forward(val screen: Class<out ElberexScreen>, val arguments: ScreenArguments? = null) : Navigation()
}
