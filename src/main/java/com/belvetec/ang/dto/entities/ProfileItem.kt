package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

/** One server, stored as JSON. The vless fields are those of a catalog link. */
data class ProfileItem(
    var configType: EConfigType = EConfigType.VLESS,
    var subscriptionId: String = "",
    var remarks: String = "",
    var server: String = "",
    var serverPort: String = "",
    var id: String = "",
    var flow: String? = null,
    var network: String = "tcp",
    var security: String = "",
    var sni: String? = null,
    var fingerprint: String? = null,
    var publicKey: String? = null,
    var shortId: String? = null,
    var spiderX: String? = null,
    var host: String? = null,
    var path: String? = null,
    var browserDialerMode: String? = null,
)
