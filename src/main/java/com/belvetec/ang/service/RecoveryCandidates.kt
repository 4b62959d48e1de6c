package com.belvetec.ang.service

import com.google.gson.JsonParser
import java.util.Locale

/**
 * Resolves the same-country fallback chain for self-healing reconnect.
 * Pure JVM logic so it can be unit tested without Android.
 *
 * Country detection:
 *  - 'VPNBox catalog' profiles carry an explicit two-letter country code in
 *    their remarks (e.g. "VPNBox catalog DE-123"); a code that is not a
 *    recognized ISO-3166 alpha-2 code means no country at all.
 *  - other profiles are matched by a standalone marker ("FI"/"DE"/"SE"/"NL"/
 *    "AT") in their remarks; members of [reserveForFi] count as "FI".
 */
object RecoveryCandidates {

    const val PINNED_KEY = "vpnbox_recovery_candidates"

    // Remarks of the alternate profile; never emitted as a regular member.
    const val ALTERNATE_REMARKS = "VPNBox DE-1 alternate"

    /**
     * Non-letters must border the code, so "DEFAULT" or "FIN" marks nothing.
     */
    private val marker = Regex("""(?:^|[^A-Z])(FI|DE|SE|NL|AT)(?:[^A-Z]|$)""")

    private val catalogLabel = Regex("""VPNBox catalog ([A-Z]{2})-[0-9]{1,4}""")

    private val isoCountries: Set<String> = Locale.getISOCountries().toSet()

    private val reserveForFi = setOf("VPNBox SE-1", "VPNBox SE-1 CDN")

    /** Country code this profile's remarks mark as an exit,
     *  or null when the profile carries no country metadata. */
    fun countryOf(remarks: String): String? {
        // Catalog profiles never fall through to marker matching, even when the label is
        // malformed.
        if (remarks.startsWith("VPNBox catalog ")) {
            val code = catalogLabel.matchEntire(remarks)?.groupValues?.get(1)
            if (code != null && code in isoCountries) return code
            return null
        }
        if (remarks in reserveForFi) return "FI"
        return marker.find(remarks.uppercase())?.groupValues?.get(1)
    }

    fun build(
        selected: String,
        profiles: List<CandidateProfile>,
        pinned: List<String>?
    ): List<String> {
        val byGuid = profiles.associateBy { it.guid }
        // A pinned sequence wins while it contains the selected profile;
        // entries for profiles that no longer exist are dropped.
        val recorded = pinned?.takeIf { it.isNotEmpty() && selected in it }
        if (recorded != null) {
            // The selected guid survives even without a profile; distinct keeps first occurrences.
            return recorded.filter { it == selected || it in byGuid }.distinct()
        }
        // No profile or no detectable country: the selected guid is the only candidate.
        val selectedProfile = byGuid[selected] ?: return listOf(selected)
        val country = countryOf(selectedProfile.remarks) ?: return listOf(selected)

        val members = mutableListOf<String>()
        // Front insertion reverses order: TCP A, then TCP B, then ws C yields [B, A, C].
        for (p in profiles) {
            if (p.remarks == ALTERNATE_REMARKS) continue
            if (countryOf(p.remarks) != country) continue
            val reserve = p.remarks in reserveForFi
            // Non-reserve TCP members go to the front; everything else is appended.
            if (p.network == "tcp" && !reserve) members.add(0, p.guid)
            else members.add(p.guid)

            // The DE-1 REALITY lane on port 24443 puts its "-alt" twin first when present.
            if (p.remarks == "VPNBox DE-1" && p.serverPort == "24443"
                && p.network == "tcp" && p.security == "reality") {
                val alt = p.guid + "-alt"
                if (alt in byGuid) {
                    // The twin leads only until a later TCP member is inserted ahead of it.
                    members.add(0, alt)
                }
            }
        }
        // Covers a selected profile skipped above, such as the alternate; it then leads.
        if (selected !in members) members.add(0, selected)
        return members.distinct()
    }

    /** Candidates after [current], wrapping around to those before it; [current] itself is left out. */
    fun rotation(candidates: List<String>, current: String): List<String> {
        val index = candidates.indexOf(current)
        if (index < 0) return candidates
        // [a, b, c, d] with current c gives [d, a, b]; an unknown current returns all.
        return candidates.drop(index + 1) + candidates.take(index)
    }

    /** Parses a stored JSON array of guids; null when absent, blank or malformed. */
    fun parsePinned(raw: String?): List<String>? {
        if (raw.isNullOrBlank()) return null
        return try {
            val element = JsonParser.parseString(raw)
            if (!element.isJsonArray) return null
            element.asJsonArray.mapNotNull { item ->
                if (item.isJsonPrimitive && item.asJsonPrimitive.isString) {
                    // Non-string and blank items are dropped; an empty result is ignored by build.
                    item.asString.takeIf { !it.isBlank() }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
