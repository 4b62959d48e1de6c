package com.belvetec.ang.service

/**
 * Per-bearer memory of the last live-verified member of the foreground selection. Decides by
 * bearer identity whether a force-switch that would otherwise re-probe can reuse the verification
 * from less than fifteen minutes ago taken on the same bearer.
 */
class VerifiedHandover(private val now: () -> Long) {

    /**
     * One immutable in-scope snapshot of the foreground selection. [group] identifies the
     * foreground selectable group; [pinned] is its member GUIDs.
     */
    data class Scope(val group: String, val pinned: List<String>)

    /** An issued proof: [epoch] at issue and the bearer then active. */
    data class Ticket(val epoch: Long, val bearer: String)

    private data class Hit(val guid: String, val time: Long)

    private val opened = now()

    private var epoch = 0L
    private var link: Any? = null
    private var bearer: String? = null
    private var sawBearer = false
    private var selection: Scope? = null
    private var closed = false

    // live verified entries for the current selection, most recent last
    private val hits = LinkedHashMap<String, Hit>()

    /** A bearer event arrives. Returns true when it is the startup-fence close signal. */
    @Synchronized
    fun observe(network: Any?, key: String?): Boolean {
        // A repeat of the current network and key changes nothing. Any other event bumps the
        // epoch, so tickets issued before it no longer match.
        if (closed || (network == link && key == bearer)) return false
        epoch++
        link = network
        bearer = key
        // Only the first event carrying both a network and a key reports the fence close; later
        // events return false.
        if (!sawBearer && network != null && key != null) {
            sawBearer = true
            return true
        }
        return false
    }

    /** Startup fence: true only while no bearer event has ever been seen and less than
     * ten seconds of the service's lifetime have elapsed. */
    @Synchronized
    fun awaitingFirstBearer(): Boolean =
        !closed && !sawBearer && (now() - opened) in 0L..<10_000L

    private fun updateScope(scope: Scope?) {
        if (scope != selection) {
            hits.clear()
            selection = scope
            epoch++
        }
    }

    @Synchronized
    fun begin(scope: Scope?): Ticket? {
        updateScope(scope)
        if (closed || scope == null) return null
        link ?: return null
        return Ticket(epoch, bearer ?: return null)
    }

    /**
     * Completes [ticket]. On a stale epoch, a selection change since issue, or a [guid] that is
     * not a member of the selection current now, the completion records nothing.
     * `FAIL` drops the bearer's hit only when that hit is for this exact [guid]; `SKIPPED`
     * records nothing and leaves prior proof intact for later decisions.
     */
    @Synchronized
    fun complete(ticket: Ticket?, scope: Scope?, guid: String, result: ProbeOutcome) {
        // This syncs the selection and yields the ticket valid now. A scope change since issue
        // clears hits and bumps the epoch, so the old ticket is rejected.
        val current = begin(scope)
        if (ticket == null || ticket != current) return
        if (scope == null || guid !in scope.pinned) return
        when (result) {
            ProbeOutcome.OK -> {
                // Removing before re-inserting moves the bearer to the end of the LinkedHashMap's
                // insertion order.
                hits.remove(ticket.bearer) // re-insert last: keep the LRU order
                hits[ticket.bearer] = Hit(guid, now())
                // at most one entry per bearer; evict the oldest bearer past eight
                if (hits.size > 8) {
                    // The first key is the bearer verified least recently.
                    hits.remove(hits.keys.first())
                }
            }
            ProbeOutcome.FAIL -> if (hits[ticket.bearer]?.guid == guid) hits.remove(ticket.bearer)
            ProbeOutcome.SKIPPED -> {}
        }
    }

    /** The member GUID to arm first for this bearer under [scope], or null for no preferred. */
    @Synchronized
    fun preferred(network: Any, scope: Scope?): String? {
        val ticket = begin(scope) ?: return null
        if (network != link || scope == null) return null
        val hit = hits[ticket.bearer] ?: return null
        val age = now() - hit.time
        // Hits aged 900,000 ms (fifteen minutes) or more, or with negative age, are discarded, as
        // are members no longer pinned.
        if ((age !in 0L..<900_000L) || hit.guid !in scope.pinned) {
            hits.remove(ticket.bearer)
            return null
        }
        return hit.guid
    }

    /**
     * Closes the handover permanently. It drops all bearer knowledge and proof and the instance
     * cannot be reused.
     */
    @Synchronized
    fun close() {
        closed = true
        hits.clear()
        link = null
        bearer = null
        selection = null
        // Bumping the epoch makes every outstanding ticket stale.
        epoch++
    }
}
