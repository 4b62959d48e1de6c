/*
 * Download bytes counted for one outbound tag and network.
 */
package com.belvetec.ang.dto

data class OutboundTrafficStat(val tag: String, val network: String, val downloadBytes: Long)
