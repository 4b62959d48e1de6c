package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.ui.main.CustomerAppRouting
import com.belvetec.ang.util.LogUtil
import java.lang.ref.SoftReference
import java.net.InetAddress

/** The VPN side: the tun interface, with the core loop running on it. */
class CoreVpnService : VpnService(), ServiceControl {
    private var vpnInterface: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        CoreServiceManager.serviceControl = SoftReference(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A failed start tears everything down; START_STICKY asks the system to recreate the
        // service if it is killed.
        if (!startVpn()) stopService()
        return START_STICKY
    }

    override fun onRevoke() = stopService()

    override fun onDestroy() {
        super.onDestroy()
        // Runs only while an interface is still held, so a stop that already closed it is not
        // repeated.
        if (vpnInterface != null) stopService()
    }

    private fun startVpn(): Boolean {
        // When the loop is already running, nothing is rebuilt.
        if (CoreServiceManager.isRunning()) return true
        val builder = Builder()
            .setSession("VPNBox")
            .setMtu(1500)
            .addAddress(InetAddress.getByAddress(byteArrayOf(10, 10, 14, 1)), 30)
            .addRoute(InetAddress.getByAddress(byteArrayOf(0, 0, 0, 0)), 0)
        // Apps the customer keeps out of the VPN, as applied for this connection.
        CustomerAppRouting.activeExceptions().orEmpty().forEach {
            // A missing package is only logged, so one uninstalled app does not block the VPN.
            try {
                builder.addDisallowedApplication(it)
            } catch (e: PackageManager.NameNotFoundException) {
                LogUtil.w("app.vpnbox.tv", "VpnService: $it is not installed")
            }
        }
        // establish returns null when the app is not prepared as a VPN, and the start then fails.
        vpnInterface = builder.establish() ?: return false
        return CoreServiceManager.startCoreLoop(vpnInterface)
    }

    private fun closeInterface() {
        vpnInterface?.close()
        vpnInterface = null
    }

    override fun getService() = this

    override fun stopService() {
        CoreServiceManager.stopCoreLoop()
        closeInterface()
        stopSelf()
    }

    override fun restartService(pendingResult: BroadcastReceiver.PendingResult) {
        CoreServiceManager.stopCoreLoop()
        closeInterface()
        // The loop stops asynchronously: wait for it (bounded) before starting again.
        repeat(50) { if (CoreServiceManager.isRunning()) Thread.sleep(100) }
        try {
            if (!startVpn()) stopService()
        } finally {
            // finish always runs, even when startVpn throws, so the broadcast's pending result is
            // released.
            pendingResult.finish()
        }
    }

    override fun setUnderlyingNetworks(networks: Array<Network>?): Boolean = super.setUnderlyingNetworks(networks)
}
