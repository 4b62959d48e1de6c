package com.belvetec.ang.service

import android.os.SystemClock
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Self-healing loop of one VPN session. It runs the live rounds decided by [TunnelRecoveryPolicy]
 * and the payload checks of [PayloadRecovery] in one coroutine of [scope], and after the first
 * physical network it runs a short fast window that may switch straight to a live alternative.
 */
class TunnelRecovery(
    private val scope: CoroutineScope,
    private val liveProbe: () -> ProbeOutcome,
    private val serverProbe: (String) -> ProbeOutcome,
    payloadProbe: suspend () -> ProbeOutcome,
    payloadHealth: (String, String) -> Unit,
    private val isRunning: () -> Boolean,
    private val activeGuid: () -> String?,
    private val candidates: () -> List<String>,
    private val reloadCurrent: () -> Boolean,
    private val reloadServer: (String) -> Boolean,
    private val screenOn: () -> Boolean,
    private val publishReport: (RecoveryReport) -> Unit
) {
    private val wake = Channel<Unit>(Channel.CONFLATED)
    @Volatile private var loop: Job? = null
    @Volatile private var fast: Job? = null
    @Volatile private var state = RecoveryState()
    @Volatile private var upstreamAvailable = true
    // Time of the next live round; 0 runs it at the next wake-up.
    @Volatile private var roundAt = 0L

    private val payload = PayloadRecovery(
        scope = scope,
        now = SystemClock::elapsedRealtime,
        current = activeGuid,
        candidates = candidates,
        isRunning = isRunning,
        active = { loop?.isActive == true },
        probe = payloadProbe,
        probeCandidate = serverProbe,
        reload = reloadCurrent,
        switch = reloadServer,
        publish = payloadHealth
    )

    fun start() {
        loop?.cancel()
        roundAt = SystemClock.elapsedRealtime() + TunnelRecoveryPolicy.INITIAL_DELAY_MS
        loop = scope.launch {
            while (true) {
                // Sleeps until the next live round or the next payload check, whichever is first.
                val wait = minOf(roundAt - SystemClock.elapsedRealtime(), payload.delayUntilDue())
                withTimeoutOrNull(wait.coerceAtLeast(1L)) { wake.receive() }
                if (SystemClock.elapsedRealtime() >= roundAt) {
                    guarded("round") { round() }
                    roundAt = SystemClock.elapsedRealtime() +
                        TunnelRecoveryPolicy.nextDelayMs(state, screenOn(), upstreamAvailable)
                }
                // tick returns at once while the payload check is not due.
                guarded("payload") { payload.tick(screenOn()) }
            }
        }
    }

    fun stop() {
        loop?.cancel()
        loop = null
        fast?.cancel()
        fast = null
        payload.reset()
    }

    /** Runs the next live round now. */
    fun kick() {
        roundAt = 0L
        wake.trySend(Unit)
    }

    fun requestPayloadCheck() {
        payload.requestCheck()
        wake.trySend(Unit)
    }

    /**
     * Starts the fast window: the current server and the first alternatives are probed, and a
     * live alternative replaces a current server that is not live.
     */
    fun onFirstPhysicalNetwork() {
        upstreamAvailable = true
        fast?.cancel()
        fast = scope.launch { fastWindow() }
    }

    /** A handover reload ran; a successful one makes the fast window unnecessary. */
    fun onHandoverFinished(success: Boolean) {
        upstreamAvailable = true
        if (success) {
            fast?.cancel()
            fast = null
            state = RecoveryState()
        }
    }

    /** No upstream until the next physical network or handover, so checks slow down. */
    fun onUpstreamLost() {
        upstreamAvailable = false
    }

    private suspend fun fastWindow() {
        delay(TunnelRecoveryPolicy.NETWORK_CHANGE_GRACE_MS)
        val guid = activeGuid() ?: return
        val alternatives = RecoveryCandidates.rotation(candidates(), guid)
            .take(TunnelRecoveryPolicy.FAST_ALTERNATIVES)
        val probes = (listOf(guid) + alternatives).map { target ->
            scope.async { probeOrFail(target) }
        }
        val started = SystemClock.elapsedRealtime()
        var decision: TunnelRecoveryPolicy.FastDecision = TunnelRecoveryPolicy.FastDecision.Wait
        try {
            // The policy gives up once FAST_WINDOW_MS have elapsed, which bounds this loop.
            while (decision == TunnelRecoveryPolicy.FastDecision.Wait) {
                delay(FAST_POLL_MS)
                // A pending probe is passed as null.
                val outcomes = probes.map { if (it.isCompleted) it.await() else null }
                decision = TunnelRecoveryPolicy.fastDecision(
                    outcomes.first(),
                    outcomes.drop(1),
                    SystemClock.elapsedRealtime() - started
                )
            }
        } finally {
            probes.forEach { it.cancel() }
        }
        when (decision) {
            is TunnelRecoveryPolicy.FastDecision.Switch -> {
                val target = alternatives[decision.index]
                guarded("fast") {
                    state = TunnelRecoveryPolicy.afterSwitch(state, reloadServer(target))
                }
            }
            TunnelRecoveryPolicy.FastDecision.Keep -> state = RecoveryState()
            else -> Unit
        }
    }

    /**
     * One live round: live probe, server check when the policy asks for it, then the reload or
     * switch it decides. A short failure claimed by the payload check does not escalate.
     */
    private fun round() {
        val guid = activeGuid() ?: return
        if (!isRunning()) return
        val live = liveProbe()
        var step = if (payload.handleShortFailure(live)) {
            RecoveryStep(state, RecoveryAction.NONE)
        } else {
            TunnelRecoveryPolicy.afterLive(state, live)
        }
        var server: ProbeOutcome? = null
        if (step.action == RecoveryAction.CHECK_SERVER) {
            val checked = serverProbe(guid)
            server = checked
            step = TunnelRecoveryPolicy.afterServerCheck(
                step.state, live, checked, candidates().size
            )
        }
        var switchedTo: String? = null
        state = when (step.action) {
            RecoveryAction.RELOAD_CURRENT -> {
                reloadCurrent()
                step.state
            }
            RecoveryAction.SWITCH_NEXT -> {
                val next = RecoveryCandidates.rotation(candidates(), guid).firstOrNull()
                val switched = next != null && reloadServer(next)
                if (switched) switchedTo = next
                TunnelRecoveryPolicy.afterSwitch(step.state, switched)
            }
            else -> step.state
        }
        publishReport(RecoveryReport(guid, live, server, step.action, switchedTo, state))
    }

    private fun probeOrFail(guid: String): ProbeOutcome = try {
        serverProbe(guid)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        ProbeOutcome.FAIL
    }

    /** A failing callback is logged and the loop goes on; cancellation still propagates. */
    private inline fun guarded(phase: String, block: () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("app.vpnbox.tv", "Recovery: phase=$phase failed", e)
        }
    }

    companion object {
        private const val FAST_POLL_MS = 250L
    }
}
