/*
 * Each control socket gets a Control listener. Once used, it forwards further messages to its
 * target. The target's Relay listener sends everything back to the control socket, and an end on
 * either side closes the other. Every open socket is tracked so stop can cancel it. controlUrl
 * doubles as the running flag: once it is null, open refuses new sockets. Failures count only idle
 * control sockets that end, and reset when one gets its first message.
 */
package com.belvetec.ang.service

import android.content.Context

import com.belvetec.ang.contracts.IDialerService
import com.belvetec.ang.util.LogUtil

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Browser dialer done natively with OkHttp: keeps one idle control WebSocket open to the core's
 * dialer address. The first text message on it names the target (a WebSocket URL, optionally
 * followed by a line of early data); the target is dialed, the control socket is told so, and
 * messages are relayed both ways while a new idle control socket is opened.
 */
class DialerNativeService : IDialerService {
    private val client = OkHttpClient()
    /**
     * Copy-on-write, because OkHttp callbacks add and remove sockets from their own threads.
     */
    private val sockets = CopyOnWriteArraySet<WebSocket>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Idle control sockets lost in a row; reset on first use.
     */
    private val failures = AtomicInteger()

    /**
     * Volatile because stop clears it while OkHttp callback threads read it.
     */
    @Volatile
    private var controlUrl: String? = null

    override fun start(context: Context, server: String) {
        controlUrl = "ws://$server/"
        openControl()
    }

    override fun stop() {
        controlUrl = null
        // Cancelling the scope drops any pending retry; sockets are cancelled, not closed, so no
        // close handshake is awaited.
        scope.cancel()
        sockets.forEach { it.cancel() }
        sockets.clear()
    }

    private fun open(request: Request, listener: WebSocketListener): WebSocket? {
        if (controlUrl == null) return null
        return client.newWebSocket(request, listener).also { sockets += it }
    }

    private fun openControl() {
        val url = controlUrl ?: return
        open(Request.Builder().url(url).build(), Control())
    }

    /** Reopens an idle control socket after a delay, a bounded number of times in a row. */
    private fun retry() {
        // With 5 retries at 1 s each, the first open plus five reopens are tried; the sixth loss
        // in a row stops reopening.
        if (controlUrl == null || failures.incrementAndGet() > MAX_RETRIES) return
        LogUtil.w("app.vpnbox.tv", "Dialer: control socket lost, retry ${failures.get()}")
        scope.launch {
            delay(RETRY_DELAY_MS)
            openControl()
        }
    }

    private inner class Control : WebSocketListener() {
        @Volatile
        private var used = false
        @Volatile
        private var target: WebSocket? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            // After the first message, further text is data for the target.
            if (used) {
                target?.send(text)
                return
            }
            // Set before dialing, so a second message is relayed rather than dialed again.
            used = true
            failures.set(0)
            // A fresh idle control socket is opened at once, so the next connection finds one
            // waiting.
            openControl()
            val request = Request.Builder().url(text.substringBefore('\n'))
            text.substringAfter('\n', "").takeIf { it.isNotEmpty() }
                ?.let { request.header("Sec-WebSocket-Protocol", it) }
            // After stop, open returns null, target stays null, and later messages are dropped.
            target = open(request.build(), Relay(webSocket))
        }

        /**
         * Binary data that arrives while target is null is dropped.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            target?.send(bytes)
        }

        /**
         * Answers the peer's close with a normal 1000 close.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            LogUtil.w("app.vpnbox.tv", "Dialer: control socket failed: ${t.message}")
            ended(webSocket)
        }

        /**
         * A used control socket closes its target; an unused one counts as a failure and may
         * trigger a retry.
         */
        private fun ended(webSocket: WebSocket) {
            sockets -= webSocket
            target?.close(1000, null)
            if (!used) retry()
        }
    }

    /**
     * Relay ending closes its control socket, which in turn runs Control's ended.
     */
    private inner class Relay(private val control: WebSocket) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            control.send("ok")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            control.send(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            control.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            LogUtil.w("app.vpnbox.tv", "Dialer: target socket failed: ${t.message}")
            ended(webSocket)
        }

        private fun ended(webSocket: WebSocket) {
            sockets -= webSocket
            control.close(1000, null)
        }
    }

    private companion object {
        const val MAX_RETRIES = 5
        const val RETRY_DELAY_MS = 1000L
    }
}
