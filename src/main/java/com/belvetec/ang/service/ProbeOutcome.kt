/*
 * Three probe results; PayloadRecovery treats SKIPPED as payload unsupported.
 */
package com.belvetec.ang.service

enum class ProbeOutcome {
    OK, FAIL, SKIPPED
}
