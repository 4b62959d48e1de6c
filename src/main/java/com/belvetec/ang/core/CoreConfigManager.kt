/*
 * Turns a stored server into the proxy core's JSON config. Both public entry points go through
 * build, which loads the profile from the store, accepts only VLESS, and makes the "proxy"
 * outbound with proxyOutbound. A speed-test config stops there and holds only that outbound. The
 * full config adds "direct" and "block" outbounds, a local socks inbound and routing rules. The
 * context argument is not read on either path.
 */
package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.ProbeRoute
import com.belvetec.ang.service.RecoveryCandidates
import org.json.JSONArray
import org.json.JSONObject

/** Builds the core's JSON config for a stored server. */
object CoreConfigManager {
    /**
     * A false status always comes with errorMessage set and content empty; true carries the JSON
     * text in content.
     */
    data class ConfigResult(val status: Boolean, val content: String = "", val errorMessage: String? = null)

    fun getV2rayConfig(context: Context, guid: String): ConfigResult = build(guid, speedtest = false)

    /** The server alone, "proxy" first, for a delay test apart from the running loop. */
    fun getV2rayConfig4Speedtest(context: Context, guid: String): ConfigResult = build(guid, speedtest = true)

    private fun build(guid: String, speedtest: Boolean): ConfigResult {
        val profile = MmkvManager.decodeServerConfig(guid)
            ?: return ConfigResult(false, errorMessage = "Server $guid not found")
        /**
         * CUSTOM fails here, because only vless outbounds can be built.
         */
        if (profile.configType != EConfigType.VLESS) {
            return ConfigResult(false, errorMessage = "Unsupported server type ${profile.configType}")
        }
        /**
         * Index 0 is the proxy outbound; the shouldInject check below reads its tag back by that
         * position.
         */
        val outbounds = JSONArray().put(proxyOutbound(profile))
        if (speedtest) return ConfigResult(true, JSONObject().put("outbounds", outbounds).toString())
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        val rules = JSONArray()
        /**
         * A profile counts as a vpnbox one when its remarks map to a country; no domestic DNS
         * servers are passed.
         */
        val inject = ProbeRoute.shouldInject(
            vpnMode = SettingsManager.isVpnMode(),
            vpnboxProfile = RecoveryCandidates.countryOf(profile.remarks) != null,
            proxyOutboundIsProxy = outbounds.getJSONObject(0).getString("tag") == "proxy",
            domesticDns = emptyList(),
        )
        /**
         * Sends ProbeRoute's IPs, on its port only, to "proxy". The port is written as a string,
         * because a rule's port field may list several.
         */
        if (inject) {
            rules.put(
                JSONObject().put("type", "field").put("ip", JSONArray(ProbeRoute.RULE_IPS))
                    .put("port", ProbeRoute.PORT.toString()).put("outboundTag", "proxy")
            )
        }
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put(
                "inbounds", JSONArray().put(
                    JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", 10808)
                        .put("protocol", "socks").put("settings", JSONObject().put("udp", true))
                )
            )
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules))
        return ConfigResult(true, config.toString())
    }

    /**
     * Maps the profile's vless fields onto the core's vnext/users/streamSettings layout, always
     * tagged "proxy".
     */
    private fun proxyOutbound(profile: ProfileItem): JSONObject {
        val user = JSONObject().put("id", profile.id).put("encryption", "none")
        // flow is left out, rather than sent empty, when unset.
        if (!profile.flow.isNullOrEmpty()) user.put("flow", profile.flow)
        val stream = JSONObject().put("network", profile.network).put("security", profile.security)
        // reality and tls each get their own settings block, with a chrome fingerprint when none
        // is stored; any other security value adds no block.
        if (profile.security == "reality") {
            stream.put(
                "realitySettings", JSONObject().put("serverName", profile.sni)
                    .put("fingerprint", profile.fingerprint ?: "chrome").put("publicKey", profile.publicKey)
                    .put("shortId", profile.shortId.orEmpty()).put("spiderX", profile.spiderX.orEmpty())
            )
        } else if (profile.security == "tls") {
            stream.put(
                "tlsSettings", JSONObject().put("serverName", profile.sni).put("allowInsecure", false)
                    .put("fingerprint", profile.fingerprint ?: "chrome")
            )
        }
        // Only ws adds transport settings: path defaults to "/", and the Host header falls back to
        // the sni.
        if (profile.network == "ws") {
            stream.put(
                "wsSettings", JSONObject().put("path", profile.path ?: "/")
                    .put("headers", JSONObject().put("Host", profile.host ?: profile.sni))
            )
        }
        // serverPort is stored as text, so a non-numeric value makes toInt throw
        // NumberFormatException out of build.
        val server = JSONObject().put("address", profile.server).put("port", profile.serverPort.toInt())
            .put("users", JSONArray().put(user))
        return JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
    }
}
