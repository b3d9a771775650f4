/*
 * Messages a screen can show; Resource holds a string resource id.
 */
package com.elberex.common_utils.notification

import androidx.annotation.StringRes

sealed class Message {
    open class Resource(@StringRes val id: Int) : Message()
}
