/*
 * Keeps the running service in the foreground with an ongoing notification titled by the server's
 * remarks. showNotification stores the profile and posts it through startForeground.
 * startSpeedNotification then polls the core's proxy download counter every three seconds on an IO
 * coroutine and reposts the notification with the rate. cancelNotification stops the poll, removes
 * the notification and clears the stored profile and speed. Each path returns early, or the poll
 * ends, when CoreServiceManager holds no service.
 */
package com.belvetec.ang.handler

import android.app.NotificationChannel
import android.app.Service
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.main.CustomerStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The running service's foreground notification, with the server name and the download speed. */
object NotificationManager {
    /**
     * One channel and id are shared, so notify from the speed loop replaces the foreground
     * notification instead of adding a second one.
     */
    private const val CHANNEL_ID = "vpnbox_service"
    private const val NOTIFICATION_ID = 1
    private const val SPEED_INTERVAL_MS = 3_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var speedJob: Job? = null
    /**
     * The last profile shown and the last speed text; both are cleared on cancel.
     */
    private var profile: ProfileItem? = null
    private var speed: String? = null

    /** Shows [config]'s notification, or redraws the current one (e.g. in a new language) when null. */
    fun showNotification(config: ProfileItem?) {
        // A null config keeps the stored profile, so a redraw keeps its title.
        if (config != null) profile = config
        val service = CoreServiceManager.getService() ?: return
        // Made (or renamed, in the saved language) here, not on every speed update.
        service.getSystemService(android.app.NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CustomerStrings.saved(service)("Подключение VPN"), android.app.NotificationManager.IMPORTANCE_LOW)
        )
        ServiceCompat.startForeground(service, NOTIFICATION_ID, build(service), 0)
    }

    fun cancelNotification() {
        stopSpeedNotification()
        val service = CoreServiceManager.getService() ?: return
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        profile = null
        speed = null
    }

    fun startSpeedNotification() {
        // Only one poll runs at a time, and none starts while the core loop is down.
        if (speedJob?.isActive == true || !CoreServiceManager.isRunning()) return
        speedJob = scope.launch {
            // The baseline is read before the first wait, so the first figure covers one full
            // interval.
            var last = total()
            while (isActive) {
                delay(SPEED_INTERVAL_MS)
                val now = total()
                // Converts bytes per interval to KB/s. Example: 3,072,000 bytes over 3000 ms gives
                // 3,072,000*1000/3000/1024 = 1000 KB. A counter that went down shows 0.
                speed = "${(now - last).coerceAtLeast(0) * 1000 / SPEED_INTERVAL_MS / 1024} KB"
                last = now
                // The loop ends once the service is gone.
                val service = CoreServiceManager.getService() ?: break
                service.getSystemService(android.app.NotificationManager::class.java)
                    ?.notify(NOTIFICATION_ID, build(service))
            }
        }
    }

    fun stopSpeedNotification() {
        speedJob?.cancel()
        speedJob = null
    }

    /**
     * Sums download bytes of every stat tagged "proxy", whatever its network.
     */
    private fun total() = CoreServiceManager.queryAllOutboundTrafficStats()
        .filter { it.tag == "proxy" }.sumOf { it.downloadBytes }

    private fun build(service: Service): android.app.Notification {
        val strings = CustomerStrings.saved(service)
        // Localised in the saved language; before the first interval ends, speed is null and the
        // rate-less text is shown.
        val text = speed?.let { strings.format("Подключено · {0}/с", it) } ?: strings("Подключено")
        return NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.drawable.vpnbox_globe)
            .setContentTitle(profile?.remarks.orEmpty())
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
