package com.belvetec.ang.service

import org.json.JSONArray
import org.json.JSONObject

/** Reads the core's JSON config to tell whether a probe's traffic would leave through "proxy". */
object ProbeSafety {
    data class Verdict(val safe: Boolean, val reason: String)

    /** Safe when every target, on [port], is routed to the "proxy" outbound. */
    fun liveProbeSafe(config: String, targets: List<String>, port: Int): Verdict {
        val json = parse(config) ?: return Verdict(false, "not-json")
        val outbounds = json.optJSONArray("outbounds") ?: return Verdict(false, "no-outbounds")
        if (outbounds.length() == 0) return Verdict(false, "no-outbounds")
        val rules = json.optJSONObject("routing")?.optJSONArray("rules") ?: JSONArray()
        for (target in targets) {
            // The first rule that matches decides; with none, the first outbound takes the traffic.
            val tag = (0 until rules.length()).map { rules.getJSONObject(it) }
                .firstOrNull { matches(it, target, port) }
                ?.optString("outboundTag")
                ?: outbounds.getJSONObject(0).optString("tag")
            if (tag != "proxy") return Verdict(false, "routed-to-$tag:$target")
        }
        return Verdict(true, "proxy")
    }

    fun firstOutboundIsProxy(config: String): Verdict {
        val first = parse(config)?.optJSONArray("outbounds")?.optJSONObject(0)
            ?: return Verdict(false, "no-outbounds")
        val tag = first.optString("tag")
        return if (tag == "proxy") Verdict(true, "proxy") else Verdict(false, "first-outbound-$tag")
    }

    private fun matches(rule: JSONObject, target: String, port: Int): Boolean {
        val ips = rule.optJSONArray("ip") ?: return false
        val hit = (0 until ips.length()).any { ips.getString(it) == target || ips.getString(it) == "$target/32" }
        val ports = rule.optString("port")
        return hit && (ports.isEmpty() || ports.split(',').any { it.trim() == port.toString() })
    }

    private fun parse(config: String): JSONObject? = try {
        JSONObject(config)
    } catch (_: Exception) {
        null
    }
}
