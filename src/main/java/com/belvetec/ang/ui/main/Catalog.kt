/*
 * Checks vless route links from a server response, relabels them by country and index, and later
 * groups stored server configs back by country. catalogLinks takes either a routeCatalog array of
 * country/uri objects or a legacy routes array of links. Each link passes catalogUri, then
 * labeledLinks rewrites its fragment. routes reads that label, or an older remark through
 * legacyCountry. One failed require rejects the whole response.
 */
package com.belvetec.ang.ui.main

import android.net.Uri
import com.belvetec.ang.handler.MmkvManager
import org.json.JSONObject
import java.util.Locale

private val isoCountries = Locale.getISOCountries().toSet()
/**
 * Matches labels written by labeledLinks; the index has at most four digits, so toInt in routes
 * cannot overflow.
 */
private val catalogLabel = Regex("""VPNBox catalog ([A-Z]{2})-([0-9]{1,4})""")
private val legacyLabel = Regex("""VPNBox ([A-Z]{2})-[0-9]+(?: CDN)?""")
private val routeUser = Regex("""[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}""")

/**
 * Returns null for codes outside the ISO set; otherwise the region name in the given locale, e.g.
 * "DE" with Locale.ENGLISH gives "Germany".
 */
fun catalogCountryName(code: String, locale: Locale): String? = code.takeIf(isoCountries::contains)
    ?.let { Locale.Builder().setRegion(it).build().getDisplayCountry(locale) }

// Maps old route labels to their country code.
private fun legacyCountry(label: String): String? = when (label) {
    "VPNBox SE-1" -> "FI"
    "VPNBox DE-1 alternate" -> "DE"
    "VPNBox SE-1 CDN" -> "FI"
    "VPNBox Mobile FI" -> "FI"
    else -> legacyLabel.matchEntire(label)?.groupValues?.get(1)?.takeIf(isoCountries::contains)
}

// Accepts only strict vless links over tcp+reality or ws+tls with certificate checks enabled.
private fun catalogUri(raw: String): Uri {
    require(raw.length in 1..8192 && raw.none { it.isWhitespace() || it.isISOControl() })
    val uri = Uri.parse(raw)
    // Each query parameter must occur exactly once, so the getQueryParameter reads below never
    // meet conflicting duplicates.
    require(
        uri.scheme == "vless" &&
            !uri.host.isNullOrBlank() &&
            uri.port in 1..65535 &&
            routeUser.matches(uri.userInfo ?: "") &&
            uri.path.orEmpty().isEmpty() &&
            uri.queryParameterNames.all { uri.getQueryParameters(it).size == 1 }
    )
    val transport = uri.getQueryParameter("type") to uri.getQueryParameter("security")
    require(transport == ("tcp" to "reality") || transport == ("ws" to "tls"))
    require(
        listOf("allowInsecure", "insecure").all {
            // An absent value, "0" or "false" in any case passes; any other value rejects the
            // link.
            uri.getQueryParameter(it)?.lowercase()
                .let { value -> value == null || value == "0" || value == "false" }
        }
    )
    require(!uri.getQueryParameter("sni").isNullOrBlank())
    if (transport.second == "reality") require(!uri.getQueryParameter("pbk").isNullOrBlank())
    return uri
}

private fun labeledLinks(entries: List<Pair<String, Uri>>): List<String> {
    require(entries.size in 1..2048)
    val seen = linkedSetOf<String>()
    return entries.mapIndexed { index, (country, uri) ->
        require(country in isoCountries)
        val clean = uri.buildUpon().fragment(null).build()
        // Duplicates are compared with the fragment removed, so one endpoint under two labels is
        // rejected.
        require(seen.add(clean.toString()))
        // The label uses the list position, e.g. a German link at index 3 becomes "VPNBox catalog
        // DE-3".
        clean
            .buildUpon()
            .fragment("VPNBox catalog $country-$index")
            .build()
            .toString()
    }
}

fun legacyCatalogLinks(links: List<String>): List<String> =
    labeledLinks(
        links.map {
            val uri = catalogUri(it)
            requireNotNull(legacyCountry(uri.fragment.orEmpty())) to uri
        }
    )

fun catalogLinks(response: JSONObject): List<String>? {
    // routeCatalog wins when both keys exist; null means neither key is present.
    if (response.has("routeCatalog")) {
        val array = response.getJSONArray("routeCatalog")
        require(array.length() in 1..2048)
        return labeledLinks(
            List(array.length()) {
                val entry = array.getJSONObject(it)
                entry.getString("country") to catalogUri(entry.getString("uri"))
            }
        )
    }
    if (!response.has("routes")) return null
    val array = response.getJSONArray("routes")
    require(array.length() in 1..2048)
    return legacyCatalogLinks(List(array.length()) { array.getString(it) })
}

fun routes(group: String?): Map<String, List<String>> {
    if (group.isNullOrBlank()) return emptyMap()
    return MmkvManager.decodeServerList(group).mapIndexedNotNull { position, guid ->
        val item = MmkvManager.decodeServerConfig(guid) ?: return@mapIndexedNotNull null
        val match = catalogLabel.matchEntire(item.remarks)
        val country = (match?.groupValues?.get(1) ?: legacyCountry(item.remarks))
            ?.takeIf { it in isoCountries }
            ?: return@mapIndexedNotNull null
        // A remark without a catalog index is ordered by its position in the server list; groupBy
        // keeps the sorted order within each country.
        Triple(country, match?.groupValues?.get(2)?.toInt() ?: position, guid)
    }.sortedBy { it.second }.groupBy(Triple<String, Int, String>::first, Triple<String, Int, String>::third)
}
