/*
 * Gives each screen lazily built view models whose scope is the screen's own, so their coroutines
 * end when the screen is destroyed.
 */
package com.elberex.core.experemental.screens.viewmodel

import com.elberex.core.experemental.screens.ElberexScreen
import kotlinx.coroutines.CoroutineScope

/**
 * A screen's view model; its work runs in the screen's lifeCycleScope and ends with the screen.
 */
abstract class ViewModel {
    lateinit var scope: CoroutineScope
}

val ElberexScreen.lifeCycleScope: CoroutineScope
    get() = screenScope

/**
 * One view model per screen, made on first use.
 */
inline fun <reified T : ViewModel> ElberexScreen.viewModels(): Lazy<T> = lazy {
    // scope is set right after construction, so a constructor must not use it.
    T::class.java.getDeclaredConstructor().newInstance().also { it.scope = lifeCycleScope }
}
