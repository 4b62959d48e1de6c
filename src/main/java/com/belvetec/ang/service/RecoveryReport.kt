package com.belvetec.ang.service

/** Recovery snapshot surfaced for diagnostics. */
data class RecoveryReport(
    val guid: String,
    val live: ProbeOutcome,
    val server: ProbeOutcome?,
    val action: RecoveryAction,
    val switchedTo: String?,
    val state: RecoveryState
)
