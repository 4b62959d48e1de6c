package com.belvetec.ang.handler

object SettingsManager {
    /** VPN mode (the default) hands the core the tun interface; "proxy" mode runs the core alone. */
    fun isVpnMode(): Boolean = MmkvManager.decodeSettingsString("pref_mode") != "proxy"

    fun isUsingHevTun(): Boolean = MmkvManager.decodeSettingsString("pref_use_hev_tunnel") == "true"

    fun getDelayTestUrl(second: Boolean = false): String =
        if (second) {
            MmkvManager.decodeSettingsString("pref_delay_test_url_2") ?: "https://www.google.com/generate_204"
        } else {
            MmkvManager.decodeSettingsString("pref_delay_test_url") ?: "https://www.gstatic.com/generate_204"
        }
}
