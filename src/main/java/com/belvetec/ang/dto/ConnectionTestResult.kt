/*
 * Serializable connection-test outcome, able to travel as a broadcast extra.
 */
package com.belvetec.ang.dto

import java.io.Serializable

data class ConnectionTestResult(
    val delay: Long,
    val error: String,
    val country: String?,
    val ip: String?
) : Serializable
