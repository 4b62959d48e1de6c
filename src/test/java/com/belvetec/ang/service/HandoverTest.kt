/*
 * Unit tests for VerifiedHandover, UpstreamTracker and SessionGate, driven by a settable clock.
 * observe, begin, complete and preferred are called in the orders under test. A ticket from begin
 * has no effect once the bearer or the scope changes before complete. A verified member is
 * preferred only on its network and for under 900 000 clock units. close stops all further work.
 */
package com.belvetec.ang.service

import com.belvetec.ang.service.ProbeOutcome.OK
import com.belvetec.ang.service.VerifiedHandover.Scope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HandoverTest {
    private var clock = 0L
    /**
     * The lambda reads clock on each call, so assigning clock moves the handover's time.
     */
    private val h = VerifiedHandover { clock }
    private val scope = Scope("g", listOf("x", "y"))

    @Test // first bearer closes the fence; tickets go stale on bearer/scope change
    fun staleTickets() {
        // Here observe returns true only for the first non-null bearer. A null bearer, a repeat
        // and a later network all return false.
        assertFalse(h.observe("net", null))
        assertTrue(h.observe("net", "wifi"))
        assertFalse(h.observe("net", "wifi"))
        assertFalse(h.observe("net2", "cell"))
        h.observe("net", "wifi")
        val beforeBearer = h.begin(scope)
        h.observe("net2", "cell")
        h.observe("net", "wifi")
        // This ticket was begun before the network switched away and back, so completing it leaves
        // nothing preferred.
        h.complete(beforeBearer, scope, "x", OK)
        assertNull(h.preferred("net", scope))
        // The scope passed to complete has different members from the one given to begin, so the
        // result is dropped.
        h.complete(h.begin(scope), Scope("g", listOf("x")), "x", OK)
        assertNull(h.preferred("net", Scope("g", listOf("x"))))
    }

    @Test // a verified member is preferred on its bearer only, under 15 min
    fun preferredPerBearer() {
        h.observe("net", "wifi")
        h.complete(h.begin(scope), scope, "y", OK)
        assertEquals("y", h.preferred("net", scope))
        h.observe("net2", "cell")
        assertNull(h.preferred("net2", scope))
        h.observe("net", "wifi")
        // At 899 999 the member is still preferred, and at 900 000 it no longer is.
        clock = 899_999
        assertEquals("y", h.preferred("net", scope))
        clock = 900_000
        assertNull(h.preferred("net", scope))
        // Moving the clock back to 0 does not restore the preference.
        clock = 0
        assertNull(h.preferred("net", scope))
    }

    @Test // close() ends everything
    fun close() {
        h.observe("net", "wifi")
        h.close()
        assertNull(h.begin(scope))
        assertFalse(h.observe("net3", "eth"))
    }

    @Test // new network or loss cycle is a change; stale callbacks/tokens are not current
    fun upstreamAndSessionGate() {
        val u = UpstreamTracker
        // changed returns false for a first network and for the same network without loss. It
        // returns true for the same network with loss and for a different network. isCurrent is
        // true for null or equal and false for a different one.
        assertEquals(listOf(false, false, true, true, true, true, false), listOf(u.changed(null, "a", false),
            u.changed("a", "a", false), u.changed("a", "a", true), u.changed("a", "b", false),
            u.isCurrent("a", null), u.isCurrent("a", "a"), u.isCurrent("a", "b")))
        val gate = SessionGate()
        val first = gate.begin()
        assertTrue(gate.isCurrent(first))
        val second = gate.begin()
        assertFalse(gate.isCurrent(first))
        // invalidate makes even the newest ticket stale.
        gate.invalidate()
        assertFalse(gate.isCurrent(second))
    }
}
