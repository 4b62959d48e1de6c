/*
 * Forwards every argument unchanged and in the same order to refresh, giving the periodic loop a
 * single-pass entry point.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import org.json.JSONObject

internal suspend fun refreshOnce(
    prefs: SharedPreferences,
    vm: MainViewModel,
    toggle: () -> Unit,
    installed: Long,
    token: MutableState<String>,
    account: MutableState<JSONObject?>,
    checking: MutableState<Job?>,
    available: MutableState<Map<String, List<String>>>,
    importing: MutableState<Boolean>,
    country: MutableState<String?>
) {
    // Suspends until refresh returns, and any exception it throws propagates to the caller.
    refresh(prefs, vm, toggle, installed, token, account, checking, available, importing, country)
}
