/*
 * Derives the HTTPS trace URLs and the /32 rule entries from the same two addresses, so probes and
 * routing rules name identical hosts. shouldInject decides whether that routing is added.
 */
package com.belvetec.ang.service

/** Probe targets and the rule deciding whether probe routing is injected. */
object ProbeRoute {
    val TARGETS: List<String> = listOf("1.1.1.1", "1.0.0.1")
    val URLS: List<String> = TARGETS.map { "https://$it/cdn-cgi/trace" }
    val RULE_IPS: List<String> = TARGETS.map { "$it/32" }
    const val PORT = 443

    fun shouldInject(
        vpnMode: Boolean,
        vpnboxProfile: Boolean,
        proxyOutboundIsProxy: Boolean,
        domesticDns: List<String>,
    ): Boolean = vpnMode && vpnboxProfile && proxyOutboundIsProxy &&
        (domesticDns.isEmpty() || domesticDns.none { dns -> TARGETS.any { target -> dns.contains(target) } })
}
