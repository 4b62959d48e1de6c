/*
 * Runs under Robolectric and checks catalogLinks and routes. catalogLinks turns an account
 * response's routeCatalog, or the legacy routes list, into vless links whose fragment is rewritten
 * as a label. routes groups stored profiles by country. The fixtures share one vless base with a
 * fixed UUID and host and differ only in their query parameters.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.MmkvManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val base = "vless://123e4567-e89b-12d3-a456-426614174000@h.example:443"
    private val reality = "$base?type=tcp&security=reality&sni=a.example&pbk=k"
    /**
     * allowInsecure=FALSE is accepted here, whereas insecure=1 is rejected below.
     */
    private val ws = "$base?type=ws&security=tls&sni=b.example&allowInsecure=FALSE"
    private fun catalog(vararg entries: Pair<String, String>) = JSONObject().put("routeCatalog",
        JSONArray(entries.map { JSONObject().put("country", it.first).put("uri", it.second) }))

    @Test // relabelled by list index; routeCatalog outranks legacy routes
    fun labelsCatalog() {
        val response = catalog("FI" to "$reality#old", "DE" to ws).put("routes", JSONArray(listOf("junk")))
        // The old fragment is replaced with an encoded label "VPNBox catalog <country>-<list
        // index>", and the junk legacy routes are ignored because routeCatalog is present.
        assertEquals(listOf("$reality#VPNBox%20catalog%20FI-0", "$ws#VPNBox%20catalog%20DE-1"), catalogLinks(response))
        // A response with neither key gives null, not an empty list.
        assertNull(catalogLinks(JSONObject()))
        val legacy = JSONObject().put("routes", JSONArray(listOf("$reality#VPNBox%20SE-1", "$ws#VPNBox%20NL-3")))
        // Legacy links take their country from the old label (SE-1 becomes FI) and are renumbered
        // by position.
        assertEquals(listOf("$reality#VPNBox%20catalog%20FI-0", "$ws#VPNBox%20catalog%20NL-1"), catalogLinks(legacy))
    }

    @Test // insecure, transport, no pbk, whitespace, fragment duplicates, unknown country/label
    fun rejectsCatalogs() {
        // Each response must throw IllegalArgumentException. In order: insecure on tls, reality
        // over ws, reality without pbk, trailing whitespace, the same link twice differing only in
        // fragment, an unknown country, and a legacy label with no country.
        listOf(
            catalog("FI" to "$ws&insecure=1"), catalog("FI" to reality.replace("tcp", "ws")),
            catalog("FI" to reality.replace("&pbk=k", "")), catalog("FI" to "$reality "),
            catalog("FI" to "$reality#a", "DE" to "$reality#b"), catalog("XX" to reality),
            JSONObject().put("routes", JSONArray(listOf("$reality#Other"))),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { catalogLinks(it) } }
    }

    @Test // grouped by country, ordered by label number, legacy by position
    fun routesByCountry() {
        val guids = listOf("catalog FI-2", "catalog DE-0", "catalog FI-1", "catalog XX-0", "SE-1")
            .map { MmkvManager.encodeServerConfig(profileOf("$reality#VPNBox%20$it")) }
        // XX-0 is dropped. FI lists catalog FI-1 before FI-2, then the legacy SE-1 profile, whose
        // guid is guids[4].
        assertEquals(mapOf("DE" to listOf(guids[1]), "FI" to listOf(guids[2], guids[0], guids[4])), routes(CUSTOMER_GROUP))
    }
}
