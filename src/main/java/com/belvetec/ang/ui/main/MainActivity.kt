/*
 * Starts the customer screen. onCreate prepares the core environment, loads the saved language
 * strings and the installed version code, then composes the screen under a dark theme. A language
 * pick that saves replaces the strings, which recomposes the screen through Compose state, and
 * sends the service the language-changed key. Connecting goes through startVpn. It either starts
 * the foreground VPN service at once or first shows the system consent dialog, and only an OK
 * result from that dialog starts the service.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.belvetec.ang.service.CoreVpnService

/** The app's start: the customer screen in the saved language. */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()
    /**
     * Held in Compose state so that assigning new strings in the language callback recomposes the
     * content. It is null only until onCreate sets it, which is why the content reads it with !!.
     */
    private var strings by mutableStateOf<CustomerStrings?>(null)
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. A result other than RESULT_OK does nothing.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startVpnService()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initCoreEnvOnPrimary(this)
        strings = CustomerStrings.saved(this)
        // Version code read as a Long through PackageInfoCompat and handed to the screen
        // unchanged.
        val installed = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface {
                    CustomerLanguageProvider(strings!!) {
                        CustomerScreen(vm, installed, ::startVpn) { tag ->
                            if (CustomerStrings.save(tag)) {
                                strings = CustomerStrings(this, tag)
                                vm.send(CUSTOMER_LANGUAGE_CHANGED)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Asks for the VPN permission when the system wants it, then starts the service. */
    private fun startVpn() {
        val consent = VpnService.prepare(this)
        // prepare returns null when the app already holds VPN consent. Otherwise it returns the
        // intent of the system dialog.
        if (consent == null) startVpnService() else vpnPermission.launch(consent)
    }

    /**
     * Started as a foreground service, so the service must call startForeground soon after it
     * starts.
     */
    private fun startVpnService() = ContextCompat.startForegroundService(this, Intent(this, CoreVpnService::class.java))
}
