/*
 * Sends in-app broadcasts to the UI or to the service, with an int code under "key" and a
 * Serializable payload under "content".
 */
package com.belvetec.ang.helper

import android.content.Context
import android.content.Intent
import java.io.Serializable

object MessageHelper {
    const val ACTION_UI = "app.vpnbox.tv.action.activity"
    const val ACTION_SERVICE = "app.vpnbox.tv.action.service"

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) = send(ctx, ACTION_UI, what, content)

    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) = send(ctx, ACTION_SERVICE, what, content)

    private fun send(ctx: Context, action: String, what: Int, content: Serializable) {
        // setPackage limits delivery to this app's own receivers.
        ctx.sendBroadcast(
            Intent(action).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content)
        )
    }
}
