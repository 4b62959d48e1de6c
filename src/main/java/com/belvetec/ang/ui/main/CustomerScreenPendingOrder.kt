/*
 * Asks the server for the order's state using the current token. On paid or expired it refreshes
 * the shared screen state, clears the saved and in-memory order, sets a result message and
 * returns.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject

// Polls the pending order every 12 seconds until it is paid or expired, then refreshes the account.
suspend fun runPendingOrderCheck(prefs: SharedPreferences, pendingOrder: MutableIntState, token: MutableState<String>, vm: MainViewModel, toggle: () -> Unit, installed: Long, account: MutableState<JSONObject?>, checking: MutableState<Job?>, available: MutableState<Map<String, List<String>>>, importing: MutableState<Boolean>, country: MutableState<String?>, message: MutableState<String?>) {
    while (true) {
        try {
            val state = call("order/${pendingOrder.intValue}", token.value).getString("state")
            if (state == "paid" || state == "expired") {
                refresh(prefs, vm, toggle, installed, token, account, checking, available, importing, country)
                // This runs only after refresh returns. If refresh throws, the order stays saved
                // and the next loop checks it again.
                prefs.edit().remove("pendingOrder").apply()
                pendingOrder.intValue = 0
                message.value = if (state == "paid") "Оплата подтверждена" else "Срок счёта истёк. Можно выбрать тариф снова"
                return
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine ends the loop instead of counting as a
            // failed check that gets retried.
            throw e
        } catch (e: Exception) {
            message.value = "Не удалось проверить оплату. Повторим проверку автоматически"
        }
        delay(12_000)
    }
}
