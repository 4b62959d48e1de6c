/*
 * Checks AccountOrigin.request, which runs a caller's block against PRIMARY first and, only when
 * fallback is on and the failure qualifies, once against DIRECT. The request helper records each
 * base it is given and throws the chosen exception for PRIMARY, or the optional one for DIRECT.
 * The tests can then assert the exact order of bases tried as well as the result.
 */
package com.belvetec.ang.ui.main

import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class AccountOriginTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one.
     */
    private val bases = mutableListOf<String>()
    private fun request(fallback: Boolean, primary: IOException, direct: IOException? = null): String =
        AccountOrigin.request(fallback) { base ->
            bases += base
            (if (base == AccountOrigin.PRIMARY) primary else direct)?.let { throw it }
            "direct"
        }

    @Test // retryable failures fall back to DIRECT once
    fun fallsBackOnce() {
        assertEquals("direct", request(true, UnknownHostException()))
        assertEquals("direct", request(true, AccountOrigin.GatewayUnavailable(503)))
        // Each of the two failures led to exactly one PRIMARY call and then one DIRECT call.
        assertEquals(listOf(AccountOrigin.PRIMARY, AccountOrigin.DIRECT, AccountOrigin.PRIMARY, AccountOrigin.DIRECT), bases)
    }

    @Test // TLS or no fallback propagate as is; second failure carries the first
    fun failures() {
        val tls = SSLException("tls")
        // SSLException is an IOException, yet it is rethrown as the same instance without trying
        // DIRECT.
        assertSame(tls, assertThrows(IOException::class.java) { request(true, tls) })
        val dns = UnknownHostException()
        assertSame(dns, assertThrows(IOException::class.java) { request(false, dns) })
        assertEquals(listOf(AccountOrigin.PRIMARY, AccountOrigin.PRIMARY), bases)
        val second = IOException("direct")
        assertSame(second, assertThrows(IOException::class.java) { request(true, dns, second) })
        // When DIRECT fails too, its exception is thrown, and the PRIMARY failure is its only
        // suppressed exception.
        assertSame(dns, second.suppressed.single())
    }
}
