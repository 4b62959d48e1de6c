package com.belvetec.ang.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Follows the default physical (non-VPN) network of one VPN session. Every network that becomes
 * the upstream is handed to [onAvailableSet]; a new upstream is settled through [onSettled] after
 * [TunnelRecoveryPolicy.NETWORK_CHANGE_GRACE_MS], and losing it is reported to [onUpstreamLost].
 */
class NetworkMonitor(
    private val cm: ConnectivityManager,
    private val scope: CoroutineScope,
    private val onAvailableSet: (Array<Network>?) -> Unit,
    private val onSettled: suspend (NetworkMonitor, Network) -> Unit,
    private val onUpstreamLost: () -> Unit
) {
    // The network the upstream points at; it is kept after a loss, which sets returning.
    @Volatile private var upstream: Network? = null
    @Volatile private var returning = false
    @Volatile private var settle: Job? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val previous = upstream
            // The first network counts as a change too.
            val changed = previous == null ||
                UpstreamTracker.changed(previous, network, returning)
            upstream = network
            returning = false
            onAvailableSet(arrayOf(network))
            if (changed) {
                settle?.cancel()
                settle = scope.launch {
                    delay(TunnelRecoveryPolicy.NETWORK_CHANGE_GRACE_MS)
                    onSettled(this@NetworkMonitor, network)
                }
            }
        }

        override fun onLost(network: Network) {
            // A loss of an older network, reported after a newer one took over, is ignored.
            if (network != upstream) return
            returning = true
            // A pending settle for the lost network is dropped.
            settle?.cancel()
            onAvailableSet(null)
            onUpstreamLost()
        }
    }

    fun register() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .removeTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()
        // A listen needs only ACCESS_NETWORK_STATE; requestNetwork would need CHANGE_NETWORK_STATE.
        cm.registerNetworkCallback(request, callback)
    }

    fun unregister() {
        settle?.cancel()
        try {
            cm.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
            // The callback was never registered or is already unregistered.
        }
    }

    fun isCurrent(network: Network): Boolean = UpstreamTracker.isCurrent(network, upstream)

    /** Ends the settle of [network]: [block] runs only while [network] is still the upstream. */
    fun finishIfCurrent(network: Network, block: () -> Unit) {
        if (isCurrent(network)) block()
    }
}
