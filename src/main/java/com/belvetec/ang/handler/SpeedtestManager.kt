/*
 * Looks up the public IP address and country code that traffic currently leaves from, using a JSON
 * geo-IP service.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.util.LogUtil
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object SpeedtestManager {
    data class IpInfo(val country: String?, val ipAddress: String?)

    /** The address the tunnel exits from and its country, or null when the lookup fails. */
    fun getRemoteIPInfo(): IpInfo? = try {
        /**
         * A JVM system property can override the lookup URL.
         */
        val url = System.getProperty("vpnbox.ipinfo.url", "https://api.ip.sb/geoip")
        val connection = URL(url).openConnection() as HttpURLConnection
        /**
         * Ten-second connect and read limits bound the call; any failure, bad JSON included,
         * yields null.
         */
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        val body = connection.inputStream.use { it.reader().readText() }
        val json = JSONObject(body)
        /**
         * Empty fields become null rather than empty strings.
         */
        IpInfo(json.optString("country_code").ifEmpty { null }, json.optString("ip").ifEmpty { null })
    } catch (e: Exception) {
        LogUtil.w("app.vpnbox.tv", "IP info failed: ${e.message}")
        null
    }
}
