/*
 * Checks the pure step functions of TunnelRecoveryPolicy: each call takes a RecoveryState and
 * probe outcomes, and the test compares the returned RecoveryStep (next state plus action), the
 * fast-switch decision or the next delay. States are built with s, whose arguments fill
 * RecoveryState's four constructor parameters in order. worn sets all four, so a reset to s() is
 * easy to see. The delay and fast-decision cases compare against the policy's own constants, so
 * retuning those values does not break the tests.
 */
package com.belvetec.ang.service

import com.belvetec.ang.service.ProbeOutcome.*
import com.belvetec.ang.service.RecoveryAction.*
import com.belvetec.ang.service.TunnelRecoveryPolicy as P
import com.belvetec.ang.service.TunnelRecoveryPolicy.FastDecision as D
import org.junit.Assert.assertEquals
import org.junit.Test

class TunnelRecoveryPolicyTest {
    private fun s(f: Int = 0, r: Boolean = false, n: Int = 0, x: Boolean = false) = RecoveryState(f, r, n, x)
    private val worn = s(1, true, 2, true)
    /**
     * Compares the whole step, so a wrong next state fails even when the action is right.
     */
    private fun eq(state: RecoveryState, action: RecoveryAction, actual: RecoveryStep) =
        assertEquals(RecoveryStep(state, action), actual)

    @Test // OK resets all, SKIPPED asks the server, FAIL asks from the second
    fun liveVerdicts() {
        // OK returns a fresh state whatever came before; SKIPPED keeps worn unchanged but asks for
        // a server check.
        eq(s(), NONE, P.afterLive(worn, OK))
        eq(worn, CHECK_SERVER, P.afterLive(worn, SKIPPED))
        // Each FAIL adds one to the first field: 0 becomes 1 with no action, and 1 becomes 2 with
        // CHECK_SERVER.
        eq(s(1), NONE, P.afterLive(s(), FAIL))
        eq(s(2), CHECK_SERVER, P.afterLive(s(1), FAIL))
    }

    @Test // server verdict alone; reload unless dead, N-1 switches, last reload, exhausted, fresh budget
    fun serverCheckAndEscalation() {
        // Every case passes 3 as the last argument.
        val check = { st: RecoveryState, live: ProbeOutcome, server: ProbeOutcome -> P.afterServerCheck(st, live, server, 3) }
        eq(s(), NONE, check(worn, SKIPPED, OK))
        eq(worn, NONE, check(worn, SKIPPED, SKIPPED))
        eq(s(1), NONE, check(s(), SKIPPED, FAIL))
        // With the live probe skipped, server failures count in the first field: the second one
        // resets the state and switches.
        eq(s(), SWITCH_NEXT, check(s(1), SKIPPED, FAIL))
        eq(s(), NONE, check(worn, OK, FAIL))
        // A failed live probe with two failures clears the count and sets the reload flag, even
        // when the server verdict is SKIPPED.
        eq(s(r = true), RELOAD_CURRENT, check(s(2), FAIL, SKIPPED))
        eq(s(r = true, n = 1), SWITCH_NEXT, check(s(2, true, 1), FAIL, OK))
        eq(s(r = true, n = 2), RELOAD_CURRENT, check(s(n = 2), FAIL, FAIL))
        // Once the reload flag is set and the third field is 2, a reachable server sets the last
        // flag and takes no action.
        eq(s(r = true, n = 2, x = true), NONE, check(s(r = true, n = 2), FAIL, OK))
        // Starting from worn, where that last flag is already set, the same failure begins a new
        // reload cycle from a cleared state.
        eq(s(r = true), RELOAD_CURRENT, check(worn, FAIL, OK))
    }

    @Test // a switch skips the next reload, clears exhaustion; a failed one exhausts
    fun afterSwitch() {
        // A successful switch clears the first field and the last flag, sets the reload flag and
        // raises the third field from 1 to 2.
        assertEquals(s(r = true, n = 2), P.afterSwitch(s(2, n = 1, x = true), true))
        assertEquals(s(x = true), P.afterSwitch(s(2), false))
    }

    @Test // Keep, head start, first OK index, GiveUp when all answered or late
    fun fastDecision() {
        // The current route answering OK keeps it even at 0 ms.
        assertEquals(D.Keep, P.fastDecision(OK, listOf(OK), 0))
        // Before FAST_HEAD_START_MS, an OK candidate still only waits.
        assertEquals(D.Wait, P.fastDecision(null, listOf(OK), P.FAST_HEAD_START_MS - 1))
        // At the head start, the first OK index (1) wins over the later one (2).
        assertEquals(D.Switch(1), P.fastDecision(null, listOf(FAIL, OK, OK), P.FAST_HEAD_START_MS))
        // A failed current route with every candidate answered, and none OK, gives up at once.
        assertEquals(D.GiveUp, P.fastDecision(FAIL, listOf(FAIL, SKIPPED), 0))
        assertEquals(D.Wait, P.fastDecision(FAIL, listOf(FAIL, null), P.FAST_WINDOW_MS - 1))
        // Reaching FAST_WINDOW_MS gives up even with nothing answered.
        assertEquals(D.GiveUp, P.fastDecision(null, listOf(null), P.FAST_WINDOW_MS))
    }

    @Test // no upstream > exhausted > failing > screen on/off
    fun delays() {
        val d = { st: RecoveryState, on: Boolean, up: Boolean -> P.nextDelayMs(st, on, up) }
        // worn is exhausted, yet with no upstream the no-upstream delay still wins. s(1) counts as
        // failing, and only a clean state splits by screen state.
        assertEquals(listOf(P.NO_UPSTREAM_DELAY_MS, P.EXHAUSTED_DELAY_MS, P.FAILING_DELAY_MS, P.HEALTHY_DELAY_MS, P.HEALTHY_SCREEN_OFF_DELAY_MS),
            listOf(d(worn, true, false), d(worn, true, true), d(s(1), true, true), d(s(), true, true), d(s(), false, true)))
    }
}
