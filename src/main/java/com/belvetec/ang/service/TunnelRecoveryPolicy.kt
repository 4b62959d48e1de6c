package com.belvetec.ang.service

/**
 * Pure self-healing policy/state machine for the VPN tunnel, with no Android dependencies so it can
 * be unit tested exhaustively. The caller runs the probes, reloads or switches servers and feeds back
 * the outcomes; this object only decides *which* next action to take given the accumulated state.
 *
 *  - [afterLive] / [afterServerCheck] turn probe verdicts into a [RecoveryStep]; [FAILURES_BEFORE_ACTION]
 *    consecutive failures are needed before anything escalates, so one transient blip never switches.
 *  - Escalation tries at most ONE soft reload, then switches to the next config, and marks the episode
 *    exhausted once every candidate has been tried.
 *  - [fastDecision] picks a live alternative during the [FAST_WINDOW_MS] window.
 *  - [nextDelayMs] gives the delay before the next check.
 */
object TunnelRecoveryPolicy {

    const val FAILURES_BEFORE_ACTION = 2             // consecutive probe FAILURES before the server check/act
    const val FAST_WINDOW_MS = 30_000L               // after this long without a live candidate, give up
    const val FAST_HEAD_START_MS = 3_000L            // wait this long for the current config's own probe result
    const val FAST_ALTERNATIVES = 2
    const val NETWORK_CHANGE_GRACE_MS = 1_500L       // grace period after a network change
    const val INITIAL_DELAY_MS = 15_000L
    const val FAILING_DELAY_MS = 5_000L              // delay before the next check while failures are pending
    const val HEALTHY_DELAY_MS = 30_000L             // steady-state keepalive while the tunnel is healthy
    const val NO_UPSTREAM_DELAY_MS = 30_000L         // delay while no upstream is available
    const val EXHAUSTED_DELAY_MS = 60_000L           // backoff once every config has failed (manual recovery)
    const val HEALTHY_SCREEN_OFF_DELAY_MS = 120_000L // keepalive cadence while the screen is OFF

    /** Outcome of evaluating one fast probe round. */
    sealed class FastDecision {
        object Keep : FastDecision()        // current server is healthy
        object Wait : FastDecision()        // no live candidate yet and still early in the window — re-probe shortly
        data class Switch(val index: Int) : FastDecision() // live config at [index] of the alternatives; switch straight to it
        object GiveUp : FastDecision()      // no live candidate: every probe failed or the window elapsed
    }

    /**
     * Applies a live probe verdict: OK resets the state, SKIPPED asks for a server check, and FAIL counts
     * the failure and asks for a server check once [FAILURES_BEFORE_ACTION] failures have accumulated.
     */
    fun afterLive(state: RecoveryState, live: ProbeOutcome): RecoveryStep = when (live) {
        // The whole state is replaced, not just failures, so the episode's reload, switch and
        // exhausted markers restart as well.
        ProbeOutcome.OK -> RecoveryStep(RecoveryState(), RecoveryAction.NONE)
        ProbeOutcome.SKIPPED -> RecoveryStep(state, RecoveryAction.CHECK_SERVER) // learn the real status
        ProbeOutcome.FAIL -> {
            val failing = state.copy(failures = state.failures + 1)
            // For example, failures going 0→1 gives NONE and 1→2 gives CHECK_SERVER. Further FAILs
            // keep counting and keep asking.
            val action = if (failing.failures >= FAILURES_BEFORE_ACTION) RecoveryAction.CHECK_SERVER
                         else RecoveryAction.NONE
            RecoveryStep(failing, action)
        }
    }

    /**
     * Server-check follow-up. [live] is the live probe verdict; [server] is the server check verdict.
     * [candidateCount] is the number of configs that can be switched to.
     *
     * When [live] is SKIPPED the server verdict decides on its own:
     *  - SKIPPED → keep waiting.
     *  - OK → healthy.
     *  - FAIL → counts toward [FAILURES_BEFORE_ACTION]; once reached, the escalation fires.
     *
     * Otherwise an OK live verdict reports healthy and anything else escalates directly.
     */
    fun afterServerCheck(state: RecoveryState, live: ProbeOutcome, server: ProbeOutcome, candidateCount: Int): RecoveryStep {
        // No live verdict this time: decide on the server check alone.
        if (live == ProbeOutcome.SKIPPED) {
            return when (server) {
                ProbeOutcome.OK -> RecoveryStep(RecoveryState(), RecoveryAction.NONE)
                // No verdict either way, so the state, including failures, is left untouched.
                ProbeOutcome.SKIPPED -> RecoveryStep(state, RecoveryAction.NONE)
                ProbeOutcome.FAIL -> {
                    val failing = state.copy(failures = state.failures + 1)
                    if (failing.failures < FAILURES_BEFORE_ACTION) {
                        RecoveryStep(failing, RecoveryAction.NONE)
                    } else {
                        escalate(failing, serverDead = true, candidateCount = candidateCount)
                    }
                }
            }
        }
        // The live probe is definitive: OK reports healthy, a failure goes straight to the escalation.
        if (live == ProbeOutcome.OK) return RecoveryStep(RecoveryState(), RecoveryAction.NONE)
        // Only a failed server check skips the soft reload. A live FAIL with the server OK or
        // SKIPPED still tries one reload first.
        return escalate(state, serverDead = (server == ProbeOutcome.FAIL), candidateCount = candidateCount)
    }

    /**
     * One escalation step, applied once [FAILURES_BEFORE_ACTION] consecutive end-to-end FAILURES have
     * accumulated. The failure count restarts after every step.
     */
    private fun escalate(state: RecoveryState, serverDead: Boolean, candidateCount: Int): RecoveryStep {
        // A new episode after exhaustion starts with a fresh reload/switch budget.
        val base = if (state.exhausted) RecoveryState(failures = state.failures) else state
        // Every escalation result carries failures = 0, so the next count toward
        // FAILURES_BEFORE_ACTION starts over.
        val fresh = base.copy(failures = 0)
        // With N candidates at most N-1 switches are allowed per episode. For example, N = 3
        // permits switches while switchesSinceOk is 0 or 1. With N ≤ 1 there is never a switch.
        val canSwitch = candidateCount > 1 && base.switchesSinceOk < candidateCount - 1

        // 1. One cheap soft-reload before rotating (skipped when the server itself is already gone).
        if (!serverDead && !base.reloadedSinceOk) {
            return RecoveryStep(fresh.copy(reloadedSinceOk = true), RecoveryAction.RELOAD_CURRENT)
        }
        // 2. Rotate to the next config of the list.
        if (canSwitch) {
            return RecoveryStep(fresh, RecoveryAction.SWITCH_NEXT)
        }
        // 3. Last fallback: a reload of the current config, if one is still outstanding for this episode.
        if (!base.reloadedSinceOk) {
            // Reached only when serverDead skipped step 1 and no switch remains, so each episode
            // still gets its single reload.
            return RecoveryStep(fresh.copy(reloadedSinceOk = true), RecoveryAction.RELOAD_CURRENT)
        }
        // 4. Exhausted: every candidate failed. Stop switching, back off (see nextDelayMs).
        return RecoveryStep(fresh.copy(exhausted = true), RecoveryAction.NONE)
    }

    /** Update the episode after a server switch was (or could not be) performed. */
    fun afterSwitch(state: RecoveryState, switched: Boolean): RecoveryState = if (switched) {
        // Marking reloadedSinceOk means the next escalation on the new config skips the soft
        // reload and rotates straight on. Clearing exhausted restarts backoff.
        state.copy(failures = 0, reloadedSinceOk = true, switchesSinceOk = state.switchesSinceOk + 1, exhausted = false)
    } else {
        // A switch that could not be performed ends the episode as if every candidate had failed.
        state.copy(failures = 0, exhausted = true)
    }

    /**
     * Decides from one fast probe round. [current] is the current config's outcome and [alternatives]
     * the outcomes of the other candidates; null means that probe has no result yet. [elapsedMs] is the
     * time since the fast window started.
     */
    fun fastDecision(current: ProbeOutcome?, alternatives: List<ProbeOutcome?>, elapsedMs: Long): FastDecision {
        // A healthy current config wins even when alternatives are live too.
        if (current == ProbeOutcome.OK) return FastDecision.Keep
        val currentKnown = current != null
        // Give the current config a head start before acting on the alternatives.
        if (!currentKnown && elapsedMs < FAST_HEAD_START_MS) return FastDecision.Wait
        // This is the first OK in list order. The index refers to [alternatives], and null
        // (pending) never counts as live.
        val live = alternatives.indexOfFirst { it == ProbeOutcome.OK }
        if (live >= 0) return FastDecision.Switch(live)
        // Every probe has answered and none is live.
        if (currentKnown && alternatives.all { it != null }) return FastDecision.GiveUp
        if (elapsedMs >= FAST_WINDOW_MS) return FastDecision.GiveUp
        return FastDecision.Wait
    }

    /**
     * Delay before the next recovery check.
     *  - no upstream available → [NO_UPSTREAM_DELAY_MS]
     *  - [RecoveryState.exhausted] → [EXHAUSTED_DELAY_MS] (manual recovery)
     *  - [RecoveryState.failures] > 0 → [FAILING_DELAY_MS]
     *  - otherwise → the healthy keepalive: [HEALTHY_DELAY_MS] with the screen on, [HEALTHY_SCREEN_OFF_DELAY_MS]
     *    with it off.
     */
    fun nextDelayMs(state: RecoveryState, screenOn: Boolean, upstreamAvailable: Boolean): Long = when {
        // Order matters: missing upstream outranks exhaustion, which outranks pending failures.
        !upstreamAvailable -> NO_UPSTREAM_DELAY_MS
        state.exhausted -> EXHAUSTED_DELAY_MS
        state.failures > 0 -> FAILING_DELAY_MS
        screenOn -> HEALTHY_DELAY_MS
        else -> HEALTHY_SCREEN_OFF_DELAY_MS
    }
}
