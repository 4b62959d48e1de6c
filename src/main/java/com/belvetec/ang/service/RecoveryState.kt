package com.belvetec.ang.service

/** State of the self-healing reconnect decider. */
data class RecoveryState(
    val failures: Int = 0,
    val reloadedSinceOk: Boolean = false,
    val switchesSinceOk: Int = 0,
    val exhausted: Boolean = false
)
