/*
 * Picks, remembers and tests route choices for the current physical network and country.
 * networkKey labels the network as wifi, ethernet or cell, with the operator code when one is
 * known. preferred and remember read and write a SharedPreferences entry keyed by that label and
 * the country. firstWorking tests candidates on a shared pool, preferred one first, and returns
 * the first that passes.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

object RouteSelection {
    /**
     * The two-thread daemon pool is shared by every firstWorking call, and daemon threads do not
     * keep the process alive.
     */
    private val workers = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "VPNBox route probe").apply { isDaemon = true }
    }

    // The physical network we can name directly. When WiFi, Ethernet and
    // carrier networks co-exist, the mixed scope is deliberately unnamed.
    fun networkKey(context: Context): String? {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return null
        return networkKey(context, capabilities)
    }

    fun networkKey(context: Context, capabilities: NetworkCapabilities): String? {
        val physicalTransports = listOf(
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
        ).count { it }
        // Only exactly one physical transport yields a key, so WiFi plus cellular counts 2 and
        // returns null, as does a network with none.
        if (physicalTransports != 1) return null
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi"
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet"
        // A SecurityException when reading the operator falls back to the plain "cell" key.
        val operator = try {
            val subscription = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                SubscriptionManager.getActiveDataSubscriptionId()
            } else {
                SubscriptionManager.getDefaultDataSubscriptionId()
            }
            if (subscription < 0) null
            else context.getSystemService(TelephonyManager::class.java)
                ?.createForSubscriptionId(subscription)?.networkOperator
        } catch (_: SecurityException) {
            null
        }
        // An operator code of five or six digits such as 310260 gives "cell-310260"; any other
        // value or null gives "cell".
        return if (operator != null && operator.matches(Regex("[0-9]{5,6}"))) "cell-$operator" else "cell"
    }

    /**
     * For example, key("wifi", "") gives "route-selection.wifi.auto".
     */
    private fun key(network: String, country: String) =
        "route-selection.$network.${country.ifEmpty { "auto" }}"

    fun preferred(
        prefs: SharedPreferences,
        network: String?,
        country: String,
    ): String? {
        return network?.let { prefs.getString(key(it, country), null) }
    }

    fun remember(
        prefs: SharedPreferences,
        network: String?,
        country: String,
        guid: String,
    ) {
        // A null network stores nothing, so mixed networks are never remembered.
        network?.let {
            prefs.edit().putString(key(it, country), guid).apply()
        }
    }

    suspend fun firstWorking(
        choices: List<String>,
        preferred: String?,
        staggerMs: Long = 350L,
        probe: (String, Boolean) -> Boolean,
    ): String? {
        require(staggerMs >= 0)
        // The stable sort moves the preferred choice first and keeps the rest in order: [a, b, a,
        // c] with preferred c becomes [c, a, b].
        val candidates = choices.distinct().sortedBy { it != preferred }.iterator()
        if (!candidates.hasNext()) return null
        val finished = Channel<Pair<String, Boolean>>(Channel.UNLIMITED)
        val cancelled = AtomicBoolean(false)
        val inFlight = linkedMapOf<String, Future<*>>()
        fun submit() {
            val choice = candidates.next()
            // Each choice gets up to two probe calls, with the second flagged true, and a thrown
            // exception counts as failure. The finally block always reports, even when skipped
            // after cancellation.
            inFlight[choice] = workers.submit {
                var working = false
                try {
                    for (attempt in 1..2) {
                        if (cancelled.get()) return@submit
                        working = try {
                            probe(choice, attempt == 2)
                        } catch (_: Exception) {
                            false
                        }
                        if (working) return@submit
                    }
                } finally {
                    finished.trySend(choice to working)
                }
            }
        }

        try {
            currentCoroutineContext().ensureActive()
            submit()
            while (inFlight.isNotEmpty()) {
                // While one probe runs and more remain, waiting stops after staggerMs and null
                // starts another candidate without dropping the slow one. Otherwise it waits for a
                // result.
                val completed = if (inFlight.size == 1 && candidates.hasNext()) {
                    select<Pair<String, Boolean>?> {
                        finished.onReceive { it }
                        onTimeout(staggerMs) { null }
                    }
                } else {
                    finished.receive()
                }
                currentCoroutineContext().ensureActive()
                if (completed != null) {
                    inFlight.remove(completed.first)
                    if (completed.second) return completed.first
                }
                // Each failure or timeout starts the next candidate, so at most two probes run per
                // call.
                if (candidates.hasNext()) submit()
            }
            return null
        } finally {
            // Stop probes still running and release the result channel.
            cancelled.set(true)
            // cancel(false) does not interrupt a running probe, so the cancelled flag is what
            // skips its retry.
            for (future in inFlight.values) future.cancel(false)
            finished.close()
        }
    }
}
