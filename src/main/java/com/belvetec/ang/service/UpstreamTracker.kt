package com.belvetec.ang.service

/**
 * Pure decision logic for when a network change needs to re-point the upstream.
 *
 * A genuine change is a DIFFERENT network instance (old != new) or a real loss/gain cycle; the same
 * network becoming default again is not a change. No Android types here so it is unit-testable with
 * plain objects.
 */
object UpstreamTracker {
    /**
     * @param previous the network the upstream currently points at (null = none yet)
     * @param current  the network the upstream should point at now
     * @param returning whether a loss has occurred since the upstream was last pointed
     */
    fun <N> changed(previous: N?, current: N?, returning: Boolean): Boolean =
        returning || (previous != null && previous != current)

    /**
     * True when [network] is still the network the upstream points at, or when no [upstream] is set.
     *
     * A callback for an old network can arrive after a newer network already became the upstream; such
     * a stale [network] is not current.
     */
    fun <N> isCurrent(network: N, upstream: N?): Boolean = upstream == null || network == upstream
}
