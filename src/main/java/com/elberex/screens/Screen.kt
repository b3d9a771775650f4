/*
 * Base for screens. Lifecycle listeners are called in the order they were added and are never
 * removed, so a listener added twice is called twice. Both listener methods do nothing by default.
 */
package com.elberex.screens

/**
 * Passed to a screen when it is opened.
 */
interface ScreenArguments

abstract class Screen {

    private val lifecycleListeners = ArrayList<LifecycleListener>()

    fun addLifecycleListener(listener: LifecycleListener) {
        lifecycleListeners.add(listener)
    }

    /** The screen came into view. */
    open fun dispatchShowed() = lifecycleListeners.forEach { it.onShowed() }

    /** Another screen covers this one. */
    open fun dispatchHided() = lifecycleListeners.forEach { it.onHided() }

    interface LifecycleListener {
        fun onShowed() {}

        fun onHided() {}
    }
}
