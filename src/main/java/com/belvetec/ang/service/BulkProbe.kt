/*
 * Verifies a config by fetching the payload target through the core. Call pin first, then probe:
 * probe returns SKIPPED for text that is not JSON, has no rules, or lacks the tagged rule.
 */
package com.belvetec.ang.service

import android.net.Uri
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.handler.MmkvManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The payload check: a request to the payload target through the "proxy" outbound. [pin] adds the
 * routing rule that keeps the target on "proxy"; a config without it cannot be checked.
 */
object BulkProbe {
    private const val PIN_TAG = "vpnbox-payload-pin"

    private fun target(): String =
        MmkvManager.decodeSettingsString("pref_payload_probe_url") ?: "https://speed.cloudflare.com/__down?bytes=262144"

    fun pin(config: String): String {
        val json = JSONObject(config)
        // routing is created when missing, so pin also works on a bare config.
        val routing = json.optJSONObject("routing") ?: JSONObject().also { json.put("routing", it) }
        val rules = routing.optJSONArray("rules") ?: JSONArray()
        // The pin rule goes first, so the target host matches it before any existing rule; "full:"
        // matches that exact host only.
        val pinned = JSONArray().put(
            JSONObject()
                .put("type", "field")
                .put("ruleTag", PIN_TAG)
                .put("domain", JSONArray().put("full:" + Uri.parse(target()).host))
                .put("outboundTag", "proxy")
        )
        // Existing rules follow in their original order.
        for (i in 0 until rules.length()) pinned.put(rules.get(i))
        routing.put("rules", pinned)
        return json.toString()
    }

    fun probe(config: String): ProbeOutcome {
        val rules = try {
            JSONObject(config).optJSONObject("routing")?.optJSONArray("rules")
        } catch (_: Exception) {
            null
        } ?: return ProbeOutcome.SKIPPED
        val pinned = (0 until rules.length()).any { rules.getJSONObject(it).optString("ruleTag") == PIN_TAG }
        if (!pinned) return ProbeOutcome.SKIPPED
        // A delay of 0 or more counts as OK; the native wrapper's -1 means FAIL.
        return if (CoreNativeManager.measureOutboundDelay(config, target()) >= 0) ProbeOutcome.OK else ProbeOutcome.FAIL
    }
}
