package com.belvetec.ang.core

import android.content.Context

import com.belvetec.ang.util.LogUtil

import java.util.concurrent.atomic.AtomicBoolean

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/** Thin entry point to the native proxy core's binding. */
object CoreNativeManager {
    private val initialized = AtomicBoolean(false)

    /** Hands the core its data dir once; a null context is ignored. */
    fun initCoreEnv(context: Context?) {
        if (context == null || !initialized.compareAndSet(false, true)) return
        Libv2ray.initCoreEnv(context.filesDir.absolutePath, "")
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController =
        Libv2ray.newCoreController(handler)

    /** Gives the core its browser-dialer address ("127.0.0.1:port"), or "" to clear it. */
    fun reconcileBrowserDialer(address: String) {
        Libv2ray.setBrowserDialer(address)
    }

    /** Delay through the config's proxy outbound in ms, or -1 when it failed. Never throws. */
    fun measureOutboundDelay(config: String, url: String): Long =
        try {
            Libv2ray.measureOutboundDelay(config, url)
        } catch (e: Exception) {
            LogUtil.e("app.vpnbox.tv", "CoreNative: Failed to measure outbound delay", e)
            -1
        }
}
