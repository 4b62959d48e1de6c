/*
 * Unit tests for PayloadRecovery with recording callbacks. These are a settable clock and a
 * current server "b". The candidate list holds "b" twice. There is a running flag, and a live
 * probe that counts calls and returns live. A candidate probe records each id and passes those in
 * ok. Reloads are counted, and switches are recorded while the ids in refused are turned down.
 * Tests call tick and advance clock by delayUntilDue, so due work runs without real waits. The
 * runBlocking scope lets launched searches run during each delay(5).
 */
package com.belvetec.ang.service

import com.belvetec.ang.service.ProbeOutcome.*
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PayloadRecoveryTest {
    /**
     * The clock starts at 1 000 000, not at zero.
     */
    private var clock = 1_000_000L
    private var live = FAIL
    private var running = true
    private var probes = 0
    private var reloads = 0
    private val probed = ConcurrentLinkedQueue<String>()
    private val switched = mutableListOf<String>()

    private fun recovery(scope: CoroutineScope, ok: Set<String> = emptySet(), refused: Set<String> = emptySet()) =
        PayloadRecovery(scope, { clock }, { "b" }, { listOf("a", "b", "c", "d", "b") }, { running }, { true },
            { probes++; live }, { probed += it; if (it in ok) OK else FAIL }, { reloads++; true },
            { switched += it; it !in refused }, { _, _ -> })

    @Test // FAIL retries, second FAIL searches; refused switch rejects, next OK wins
    fun searchSwitchesToFirstWorkingCandidate() = runBlocking {
        val r = recovery(this, ok = setOf("d", "a"), refused = setOf("d"))
        assertTrue(r.tick(true))
        // After the first FAIL the retry is due 2000 clock units later.
        assertEquals(2000L, r.delayUntilDue())
        // Steps until two switches are recorded, at most 400 times.
        for (i in 0 until 400) {
            if (switched.size == 2) break
            clock += r.delayUntilDue(); r.tick(true); delay(5)
        }
        assertEquals(listOf("d", "a"), switched)
        // "b" is never probed although it appears twice in the list.
        assertEquals(setOf("a", "c", "d"), probed.toSet())
        // Only two live probes happen: the first FAIL and its retry.
        assertEquals(2, probes)
    }

    @Test // payload support learned from a verdict, lost on SKIPPED; manual check every 5 s
    fun shortFailuresAndManualChecks() = runBlocking {
        live = OK
        val r = recovery(this)
        // Before any tick a short failure is not acted on. After a tick with live OK it is, and
        // the next check is due in 1.
        assertFalse(r.handleShortFailure(FAIL))
        r.tick(true)
        assertTrue(r.handleShortFailure(FAIL))
        assertEquals(1L, r.delayUntilDue())
        r.tick(true); r.requestCheck()
        assertEquals(1L, r.delayUntilDue())
        // A requestCheck 4 999 after the previous tick does not make a check due, but one at 5 000
        // does.
        r.tick(true); clock += 4_999; r.requestCheck()
        assertTrue(r.delayUntilDue() > 1L)
        clock += 1; r.requestCheck()
        assertEquals(1L, r.delayUntilDue())
        // With live SKIPPED, tick returns false and short failures are no longer acted on.
        live = SKIPPED
        assertFalse(r.tick(true))
        assertFalse(r.handleShortFailure(FAIL))
    }

    @Test // a dead core is reloaded on the first tick only, never probed
    fun deadCoreReloadsOnce() = runBlocking {
        running = false
        val r = recovery(this)
        // With the core not running, the first tick reloads instead of probing. The second tick
        // neither reloads nor probes.
        assertTrue(r.tick(true))
        assertEquals(1, reloads)
        clock += r.delayUntilDue()
        assertTrue(r.tick(true))
        assertEquals(1, reloads)
        assertEquals(0, probes)
    }
}
