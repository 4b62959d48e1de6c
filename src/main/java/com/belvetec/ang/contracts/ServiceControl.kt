/*
 * Lets other code reach the running VPN service to stop it, restart it or set its underlying
 * networks.
 */
package com.belvetec.ang.contracts

import android.app.Service
import android.content.BroadcastReceiver
import android.net.Network

interface ServiceControl {
    fun getService(): Service

    fun stopService()

    fun restartService(pendingResult: BroadcastReceiver.PendingResult)

    fun setUnderlyingNetworks(networks: Array<Network>?): Boolean
}
