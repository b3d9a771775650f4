/*
 * Holds one Gson instance for its users.
 */
package com.elberex.core.module

import com.google.gson.Gson

class ModuleSettingsParser {
    val gson = Gson()
}
