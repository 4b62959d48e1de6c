package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Job
import org.json.JSONObject

/** The server group the account's route catalog is imported into. */
const val CUSTOMER_GROUP = "vpnbox_catalog"

/**
 * Reads the account, imports its route catalog into the customer's group (the old servers
 * replaced when the catalog changed) and sets the countries on offer.
 */
suspend fun refresh(
    prefs: SharedPreferences,
    vm: MainViewModel,
    toggle: () -> Unit,
    installed: Long,
    token: MutableState<String>,
    account: MutableState<JSONObject?>,
    checking: MutableState<Job?>,
    available: MutableState<Map<String, List<String>>>,
    importing: MutableState<Boolean>,
    country: MutableState<String?>
) {
    val info = call("account", token.value)
    account.value = info
    val links = catalogLinks(info)
    if (links != null && links.joinToString("\n") != prefs.getString("catalog", null)) {
        importing.value = true
        try {
            MmkvManager.removeServerViaSubid(CUSTOMER_GROUP)
            links.forEach { MmkvManager.encodeServerConfig(profileOf(it)) }
            prefs.edit().putString("catalog", links.joinToString("\n")).apply()
        } finally {
            importing.value = false
        }
    }
    available.value = routes(CUSTOMER_GROUP)
    // A country the catalog no longer offers falls back to automatic, and its check stops.
    if (country.value != null && country.value !in available.value) {
        checking.value?.cancel()
        country.value = null
    }
    // Without an active subscription the connection is not kept.
    if (info.optJSONObject("subscription")?.optBoolean("active") != true && vm.running.value) toggle()
}

/** A labelled catalog link as a server of the customer's group; its label becomes the remarks. */
fun profileOf(link: String): ProfileItem {
    val uri = Uri.parse(link)
    fun query(name: String) = uri.getQueryParameter(name)
    return ProfileItem(
        subscriptionId = CUSTOMER_GROUP,
        remarks = uri.fragment.orEmpty(),
        server = uri.host.orEmpty(),
        serverPort = uri.port.toString(),
        id = uri.userInfo.orEmpty(),
        flow = query("flow"),
        network = query("type") ?: "tcp",
        security = query("security").orEmpty(),
        sni = query("sni"),
        fingerprint = query("fp"),
        publicKey = query("pbk"),
        shortId = query("sid"),
        spiderX = query("spx"),
        host = query("host"),
        path = query("path"),
    )
}
