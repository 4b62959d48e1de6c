/*
 * Places an order for the chosen plan, opens the returned checkout link, then records the returned
 * order id in UI state and in preferences so it survives restarts. A rejected link throws before
 * anything is opened or stored.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun orderPlan(
    plan: JSONObject,
    context: Context,
    prefs: SharedPreferences,
    token: MutableState<String>,
    pendingOrder: MutableIntState
) {
    val order = call("order", token.value, JSONObject().put("plan", plan.getInt("id")))
    val checkout = Uri.parse(order.getString("checkout"))
    // Only open checkout links that point to t.me over https.
    if (checkout.scheme != "https" || checkout.host != "t.me") error("Check failed.")
    // If starting the activity throws, the order id below is never recorded.
    context.startActivity(Intent(Intent.ACTION_VIEW, checkout))
    pendingOrder.intValue = order.getInt("orderId")
    prefs.edit().putInt("pendingOrder", pendingOrder.intValue).apply()
}
