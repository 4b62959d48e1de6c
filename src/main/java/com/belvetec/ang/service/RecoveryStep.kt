/*
 * Pairs an updated recovery state with the recovery action to take.
 */
package com.belvetec.ang.service

data class RecoveryStep(
    val state: RecoveryState,
    val action: RecoveryAction
)
