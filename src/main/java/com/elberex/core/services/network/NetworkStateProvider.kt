/*
 * Reports whether the active network is connected; with no active network it reports false.
 */
package com.elberex.core.services.network

import android.content.Context
import android.net.ConnectivityManager

class NetworkStateProvider(context: Context) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isConnected() = connectivityManager.activeNetworkInfo?.isConnected == true
}
