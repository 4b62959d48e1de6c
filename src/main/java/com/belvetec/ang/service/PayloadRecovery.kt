/*
 * Runs a repeated health check of the current entry and, when it keeps failing, a timed search for
 * a working replacement. tick probes the current entry, retries once after a failure, then hands
 * control to search. search runs background candidate probes and switches to the first candidate
 * that answers OK. Each step reports status through publish and sets due, and delayUntilDue gives
 * the wait until tick acts again. All state is plain fields with no locking, and the background
 * probe bodies touch none of it.
 */
package com.belvetec.ang.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class PayloadRecovery(
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val current: () -> String?,
    private val candidates: () -> List<String>,
    private val isRunning: () -> Boolean,
    private val active: () -> Boolean,
    private val probe: suspend () -> ProbeOutcome,
    private val probeCandidate: (String) -> ProbeOutcome,
    private val reload: () -> Boolean,
    private val switch: (String) -> Boolean,
    private val publish: (String, String) -> Unit,
) {
    /**
     * Guids ruled out in this search, including the failing entry itself; only reset or an
     * exhausted cool-down empties it.
     */
    private val rejected = mutableSetOf<String>()
    /**
     * Candidate probes in flight, keyed by guid; each search pass tops this up to at most two.
     */
    private val pending = mutableMapOf<String, Deferred<ProbeOutcome>>()
    private var selected: String? = null
    /**
     * Time from now before which tick only reports whether recovery is still underway.
     */
    private var due = 0L
    /**
     * Failures of the current entry; the second one starts a search, and a value of 1 keeps tick
     * returning true while waiting.
     */
    private var failures = 0
    /**
     * Times the service was found not running: at 0 it leads to a reload and a 2 s retry, at 1 to
     * a search, and at 2 or more to repeated 60 s cool-downs until reset.
     */
    private var deadAttempts = 0
    /**
     * Set once a probe gave OK or FAIL; handleShortFailure acts only while it is true.
     */
    private var payloadSupported = false
    /**
     * reset leaves this untouched, so throttling carries over when the entry changes.
     */
    private var lastManual = 0L
    private var attempts = 0
    /**
     * End of the open 75 s search wave, or 0 while none is open.
     */
    private var waveEnd = 0L
    private var searching = false
    /**
     * Computed on the first search call and reused until stopSearch clears it.
     */
    private var searchOrder: List<String>? = null

    fun reset() {
        stopSearch()
        selected = null
        due = 0L
        failures = 0
        deadAttempts = 0
        payloadSupported = false
        attempts = 0
        waveEnd = 0L
        rejected.clear()
    }

    private fun stopSearch() {
        pending.values.forEach(Deferred<ProbeOutcome>::cancel)
        pending.clear()
        searching = false
        searchOrder = null
    }

    /**
     * Returns true when the result is handled here, which happens only once the payload was seen
     * supported and the result is not OK; FAIL moves due to now, and SKIPPED leaves it alone.
     */
    fun handleShortFailure(result: ProbeOutcome): Boolean {
        if (!payloadSupported || result == ProbeOutcome.OK) return false
        if (result == ProbeOutcome.FAIL) due = now()
        return true
    }

    /**
     * A call 3000 ms after the last accepted one is dropped.
     */
    fun requestCheck() {
        if (now() - lastManual < 5000L || searching)
            return
        if (deadAttempts >= 2) return
        lastManual = now()
        due = 0L
    }

    /**
     * With due 10000 and now 9000 this gives 1000; with now 12000 it gives 1, never 0.
     */
    fun delayUntilDue(): Long = (due - now()).coerceAtLeast(1L)

    suspend fun tick(screenOn: Boolean): Boolean {
        val guid = current() ?: return false
        if (guid != selected) { reset(); selected = guid; publish(guid, "checking") }
        if (now() < due) return failures > 0 || searching
        if (!isRunning()) {
            publish(guid, "failed")
            if (deadAttempts == 0) {
                deadAttempts++
                if (active()) reload()
                due = now() + RETRY
                return true
            }
            if (deadAttempts >= 2) {
                stopSearch()
                due = now() + COOLDOWN
                return true
            }
            // A second dead finding skips probing and goes straight to the search.
            failures = 2
            searching = true
        }
        if (searching) return search(guid)
        val result = probe()
        // Drops the result if the coroutine was cancelled during the probe or the entry changed
        // meanwhile.
        currentCoroutineContext().ensureActive()
        if (!active() || current() != guid) return true
        when (result) {
            ProbeOutcome.OK -> {
                reset(); selected = guid; payloadSupported = true
                publish(guid, "verified")
                due = now() + if (screenOn) {
                    180000L
                } else {
                    900000L
                }
                return true
            }
            ProbeOutcome.SKIPPED -> {
                // Returns false and waits 60 s even if earlier failures exist.
                payloadSupported = false
                publish(guid, if (failures > 0) "failed" else "checking")
                due = now() + COOLDOWN
                return false
            }
            ProbeOutcome.FAIL -> {
                payloadSupported = true; failures++; publish(guid, "failed")
                // The first FAIL retries in 2 s; the second falls through to the search.
                if (failures < 2) {
                    due = now() + RETRY
                    return true
                }
            }
        }
        searching = true; return search(guid)
    }

    private suspend fun search(guid: String): Boolean {
        if (waveEnd == 0L) waveEnd = now() + WAVE
        if (now() >= waveEnd || attempts >= MAX_SWITCHES) {
            coolDown(guid, exhausted = false)
            return true
        }
        // Keeps the failing entry out of its own search.
        rejected += guid
        val order = searchOrder ?: RecoveryCandidates.rotation(candidates(), guid)
            .also { searchOrder = it }
        // Walk a snapshot of the running probes once, handling those already finished.
        val finished = pending.toMap().entries.iterator()
        while (finished.hasNext()) {
            val done = finished.next()
            if (!done.value.isCompleted) continue
            // await does not suspend, because only completed probes reach this point.
            pending.remove(done.key); val health = done.value.await()
            currentCoroutineContext().ensureActive()
            if (!active() || current() != guid) return true
            // OK answers from guids outside the rotation are rejected like failures.
            if (done.key in order && health == ProbeOutcome.OK) {
                if (!isRunning()) deadAttempts++
                attempts++
                if (switch(done.key)) {
                    selected = done.key
                    // A value of 1 means a single FAIL of the new entry restarts the search; its
                    // first check comes 750 ms later.
                    failures = 1
                    stopSearch(); publish(done.key, "checking")
                    due = now() + 750L
                    return true
                }
                rejected += done.key
                // Breaking only ends result handling, so new probes are still started below.
                if (attempts >= MAX_SWITCHES ||
                    deadAttempts >= 2
                ) break
            } else rejected += done.key
        }
        order.forEach { nominee ->
            if (pending.size >= 2 ||
                nominee in rejected || nominee in pending) return@forEach
            pending[nominee] = scope.async(Dispatchers.IO) {
                // slots lives in the companion, so at most two candidate probes run at once across
                // all instances.
                slots.withPermit {
                    currentCoroutineContext().ensureActive()
                    try { probeCandidate(nominee) }
                    catch (error: CancellationException) { throw error }
                    catch (error: Exception) { ProbeOutcome.FAIL }
                }
            }
        }
        // An empty pending map means every candidate is rejected, so the wave ends; otherwise
        // results are polled again in 250 ms.
        if (pending.isEmpty()) coolDown(guid, exhausted = true)
        else due = now() + 250L
        return true
    }

    private fun coolDown(guid: String, exhausted: Boolean) {
        // If the wave ran out, probes still running are rejected for the next wave; if every
        // candidate was tried, all become eligible again.
        if (exhausted) rejected.clear() else rejected += pending.keys
        stopSearch(); attempts = 0; waveEnd = 0L; failures = 1
        publish(guid, "failed")
        due = now() + COOLDOWN
    }

    companion object {
        private const val COOLDOWN = 60000L
        private const val MAX_SWITCHES = 3
        private const val RETRY = 2000L
        private const val WAVE = 75000L
        private val slots = Semaphore(2)
    }
}
