/*
 * Finds the device's IPv4 address on any Wi-Fi network, returning null when there is none or when
 * any lookup throws.
 */
package com.weltaro.ipcamera

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    fun localIpv4(context: Context): String? = runCatching {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        manager.allNetworks
            .asSequence()
            .filter { network ->
                manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
            .mapNotNull { network -> manager.getLinkProperties(network) }
            .flatMap { it.linkAddresses.asSequence() }
            .map { it.address }
            .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains(':') == false }
            ?.hostAddress
    }.getOrNull()
}
