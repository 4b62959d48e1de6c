package com.belvetec.ang.service

/** The fields of a stored server that RecoveryCandidates.build reads. */
data class CandidateProfile(
    val guid: String,
    val remarks: String,
    val network: String,
    val security: String,
    val serverPort: String
)
