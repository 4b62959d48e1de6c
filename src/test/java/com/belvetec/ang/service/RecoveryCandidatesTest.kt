package com.belvetec.ang.service

import com.belvetec.ang.service.RecoveryCandidates as C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecoveryCandidatesTest {
    private fun p(guid: String, remarks: String, net: String = "tcp", sec: String = "tls", port: String = "443") =
        CandidateProfile(guid, remarks, net, sec, port)

    @Test // ISO catalog codes, non-letter bordered markers, SE-1 reserve is FI
    fun countryOf() {
        val remarks = listOf("VPNBox catalog DE-12", "VPNBox catalog XX-1", "VPNBox catalog FI", "fast nl-2", "DEFAULT FIN", "VPNBox SE-1 CDN", "VPNBox SE-2")
        assertEquals(listOf("DE", null, null, "NL", null, "FI", "SE"), remarks.map(C::countryOf))
    }

    @Test // pinned wins only with the selected guid; else same country, TCP first
    fun build() {
        val fi = listOf(p("w", "VPNBox FI-2", net = "ws"), p("t", "VPNBox FI-1"), p("r", "VPNBox SE-1"), p("d", "VPNBox DE-2"), p("n", "none"))
        assertEquals(listOf("w", "d"), C.build("w", fi, listOf("w", "gone", "d", "w")))
        assertEquals(listOf("t", "w", "r"), C.build("w", fi, listOf("t", "d")))
        assertEquals(listOf("n"), C.build("n", fi, null))
        val de = listOf(p("x", "VPNBox DE-1", sec = "reality", port = "24443"), p("x-alt", C.ALTERNATE_REMARKS), p("y", "VPNBox DE-3", net = "ws"))
        assertEquals(listOf("x-alt", "x", "y"), C.build("y", de, null))
    }

    @Test // after current, wrapping; unknown current gives all
    fun rotation() {
        assertEquals(listOf("d", "a", "b"), C.rotation(listOf("a", "b", "c", "d"), "c"))
        assertEquals(listOf("a", "b"), C.rotation(listOf("a", "b"), "z"))
    }

    @Test // blank/malformed/non-array is absent; non-string and blank items dropped
    fun parsePinned() {
        listOf(null, " ", "[\"a\"", "{}").forEach { assertNull(C.parsePinned(it)) }
        assertEquals(listOf("a", "b"), C.parsePinned("""["a", 1, " ", null, "b"]"""))
    }
}
