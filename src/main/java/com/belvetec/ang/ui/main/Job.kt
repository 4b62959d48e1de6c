package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs one account action: busy while it runs, its error as the message. When the account answers
 * that the session is gone, the customer is signed out and the account's states are reset.
 */
fun CoroutineScope.job(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    vm: MainViewModel,
    toggle: () -> Unit,
    prefs: SharedPreferences,
    checking: MutableState<Job?>,
    pendingOrder: MutableIntState,
    available: MutableState<Map<String, List<String>>>,
    token: MutableState<String>,
    account: MutableState<JSONObject?>,
    sent: MutableState<Boolean>,
    register: MutableState<Boolean>,
    page: MutableState<String?>,
    block: suspend () -> Unit
): Job = launch {
    busy.value = true
    message.value = null
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        if (e is AccountException && e.code == 401) {
            signOut(vm, toggle, prefs, checking, pendingOrder, available, token, account, sent, register, page)
        }
    } finally {
        busy.value = false
    }
}

/** Forgets the session: the connection stops and every state of the account is reset. */
fun signOut(
    vm: MainViewModel,
    toggle: () -> Unit,
    prefs: SharedPreferences,
    checking: MutableState<Job?>,
    pendingOrder: MutableIntState,
    available: MutableState<Map<String, List<String>>>,
    token: MutableState<String>,
    account: MutableState<JSONObject?>,
    sent: MutableState<Boolean>,
    register: MutableState<Boolean>,
    page: MutableState<String?>
) {
    if (vm.running.value) toggle()
    checking.value?.cancel()
    checking.value = null
    prefs.edit().remove("token").remove("pendingOrder").apply()
    token.value = ""
    account.value = null
    available.value = emptyMap()
    pendingOrder.intValue = 0
    sent.value = false
    register.value = false
    page.value = null
}
