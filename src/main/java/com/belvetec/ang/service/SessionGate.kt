/*
 * Issues session tokens that stay current only until the next begin or invalidate call.
 */
package com.belvetec.ang.service

import java.util.concurrent.atomic.AtomicLong

class SessionGate {
    @Volatile private var open = false
    private val generation = AtomicLong(0)

    fun begin(): Long {
        val token = generation.incrementAndGet()
        open = true
        return token
    }

    fun invalidate() {
        open = false
        // Bumping the generation makes every token issued so far fail isCurrent.
        generation.incrementAndGet()
    }

    fun isCurrent(token: Long): Boolean = open && generation.get() == token
}
