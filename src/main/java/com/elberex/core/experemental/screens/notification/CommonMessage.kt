/*
 * Shared messages; NoNetworkError shows the no-connection string as a toast.
 */
package com.elberex.core.experemental.screens.notification

import com.elberex.common_utils.notification.Message
import com.elberex.events.R

object CommonMessage {
    class NoNetworkError : Message.Resource(R.string.tasks_no_internet_connection_text)
}
