/*
 * Sends this device's maker, model, Android release, SDK level and the installed value to the
 * first-open call once per distinct description. The JSON text acts as a fingerprint in
 * preferences, so a changed release or installed value causes a new report. The installation id is
 * generated once and reused.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import android.os.Build
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun reportFirstOpen(prefs: SharedPreferences, installed: Long) {
    val device = JSONObject()
        .put("maker", Build.MANUFACTURER.take(80))
        .put("model", Build.MODEL.take(100))
        .put("android", Build.VERSION.RELEASE.take(32))
        .put("sdk", Build.VERSION.SDK_INT)
        .put("build", installed)
    val fingerprint = device.toString()
    // Identical details were already reported, so nothing is sent.
    if (prefs.getString("reportedDevice", "") == fingerprint) return
    val id = prefs.getString("installationId", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("installationId", it).apply()
    }
    // Retry with exponential backoff, capped at 15 minutes.
    var delay = 15_000L
    // Rereading preferences each pass ends the loop right after the success write, because apply
    // updates the in-memory values at once.
    while (prefs.getString("reportedDevice", "") != fingerprint) {
        try {
            call(
                "first-open",
                "",
                JSONObject().put("installation", id).put("device", device)
            )
            prefs.edit().putString("reportedDevice", fingerprint).apply()
        } catch (error: CancellationException) {
            // Rethrowing lets cancellation stop the loop instead of counting as a failed attempt.
            throw error
        } catch (_: Exception) {
            delay(delay)
            // Waits grow 15 s, 30 s, 60 s, 120 s, 240 s, 480 s, then 960 s is capped to 900 s.
            delay = (delay * 2).coerceAtMost(15L * 60L * 1000L)
        }
    }
}
