/*
 * Reads the module list from the raw configuration JSON once, when built, and finds modules by
 * type or id, giving null when none match.
 */
package com.elberex.core.services.configuration

import android.content.Context
import com.elberex.events.R
import com.google.gson.Gson

/**
 * defaultSettings has no fixed type, so Gson fills it with plain maps, lists, strings and numbers.
 */
class ConfigurationModule(val id: Int, val type: String, val defaultSettings: Any?)

/**
 * The modules of the app, read from the configuration file shipped in res/raw.
 */
class ConfigurationManager(context: Context) {

    private class Configuration(val modules: List<ConfigurationModule>)

    private val modules = context.resources.openRawResource(R.raw.configuration).reader().use {
        Gson().fromJson(it, Configuration::class.java).modules
    }

    fun getSupportModuleConfiguration(type: String) = modules.firstOrNull { it.type == type }

    fun getModuleConfiguration(id: Int) = modules.firstOrNull { it.id == id }
}
