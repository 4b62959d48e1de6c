/*
 * Mirrors the VPN service's state as Compose state for the screen. A receiver registered in init
 * turns keyed broadcasts on the UI action into running, error and testResult, and send posts keys
 * to the service. init registers the receiver before sending key 1, so a reply to that request
 * already has a listener. onCleared unregisters it.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.Utils

/** What the screen shows of the VPN service, and the keys it sends the service. */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val running = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
    val testResult = mutableStateOf<ConnectionTestResult?>(null)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing key yields null or 0, which matches no branch and is
            // ignored. Keys 11 and 31 set running, and keys 12 and 41 clear it.
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> running.value = true
                12, 41 -> running.value = false
                32 -> error.value = intent.getStringExtra("content")
                // The as? cast leaves testResult null when the extra is missing or of another
                // type.
                61 -> testResult.value = intent.getSerializableExtra("content") as? ConnectionTestResult
            }
        }
    }

    init {
        // Registered on the application context with the flags from Utils.receiverFlags.
        ContextCompat.registerReceiver(application, receiver, IntentFilter(MessageHelper.ACTION_UI), Utils.receiverFlags())
        send(1)
    }

    /** 1 asks for the state, 4 stops, 5 restarts, 6 tests the delay, 90018 redraws, 90020 checks. */
    fun send(key: Int) = MessageHelper.sendMsg2Service(getApplication(), key, "")

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(receiver)
    }
}
