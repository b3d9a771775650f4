/*
 * Keeps the running Application in a static field from onCreate on and gives it an Assembly, a
 * per-class cache of service singletons.
 */
package com.elberex.core.app

import android.app.Application
import android.content.Context

open class BaseApp : Application() {

    val assembly = Assembly(this)

    override fun onCreate() {
        super.onCreate()
        // getApplication reads this lateinit field, so calling it before onCreate throws.
        application = this
    }

    /**
     * Hands out one instance of each service, built on first use with the application context
     * when its constructor takes one.
     */
    class Assembly(private val context: Context) {
        private val instances = HashMap<Class<*>, Any>()

        @Suppress("UNCHECKED_CAST")
        @Synchronized
        fun <T> getInstance(clazz: Class<T>): T = instances.getOrPut(clazz) {
            // Only the first public constructor is used: with one parameter it gets the context,
            // e.g. ConfigurationManager(context); otherwise it gets no arguments.
            val constructor = clazz.constructors.first()
            if (constructor.parameterCount == 1) constructor.newInstance(context) else constructor.newInstance()
        } as T
    }

    companion object {
        private lateinit var application: BaseApp

        fun getApplication() = application
    }
}
