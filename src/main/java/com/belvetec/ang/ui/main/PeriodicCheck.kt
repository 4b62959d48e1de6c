/*
 * Repeats a refresh pass forever, handing each pass to scope.job together with the shared UI state
 * (busy, message, pending order, account, page and others), then sleeping five minutes. The loop
 * has no exit condition of its own; it ends only when the calling coroutine is cancelled, which
 * delay reports by throwing.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun periodicCheck(
    scope: CoroutineScope,
    prefs: SharedPreferences,
    vm: MainViewModel,
    toggle: () -> Unit,
    installed: Long,
    token: MutableState<String>,
    account: MutableState<JSONObject?>,
    checking: MutableState<Job?>,
    available: MutableState<Map<String, List<String>>>,
    importing: MutableState<Boolean>,
    country: MutableState<String?>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    pendingOrder: MutableIntState,
    sent: MutableState<Boolean>,
    register: MutableState<Boolean>,
    page: MutableState<String?>
) {
    // Refresh every five minutes.
    while (true) {
        // Only the refresh block itself is passed to refreshOnce; the remaining state goes to job.
        scope.job(busy, message, vm, toggle, prefs, checking, pendingOrder, available, token, account, sent, register, page) {
            refreshOnce(prefs, vm, toggle, installed, token, account, checking, available, importing, country)
        }
        // 5 * 60 * 1000 = 300,000 ms.
        delay(5 * 60 * 1000)
    }
}
