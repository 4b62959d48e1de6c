/*
 * Posts all WebView work to the main looper, so start and stop can be called off the main thread.
 * start builds a JavaScript-enabled WebView and loads the core's page. Failed main-frame loads are
 * retried after one second, at most five times over the service's lifetime, because retries is
 * never reset. stop drops pending retries before the view is destroyed.
 */
package com.belvetec.ang.service

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.belvetec.ang.contracts.IDialerService
import com.belvetec.ang.util.LogUtil

/** Browser dialer run in a WebView that loads the page the core serves at its dialer address. */
class DialerWebviewService : IDialerService {
    private val handler = Handler(Looper.getMainLooper())
    private var webView: WebView? = null
    private var retries = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun start(context: Context, server: String) {
        val url = "http://$server/"
        handler.post {
            webView = WebView(context).apply {
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError
                    ) {
                        // Subresource errors are ignored. retries++ is compared before it
                        // increments, so values 0 to 4 retry and the sixth failure returns.
                        if (!request.isForMainFrame || retries++ >= MAX_RETRIES) return
                        LogUtil.w("app.vpnbox.tv", "Dialer: WebView load failed, retry $retries")
                        handler.postDelayed({ webView?.loadUrl(url) }, RETRY_DELAY_MS)
                    }
                }
                loadUrl(url)
            }
        }
    }

    override fun stop() {
        // Also removes a start that has not yet run, so a stop right after start creates no view.
        handler.removeCallbacksAndMessages(null)
        handler.post {
            webView?.destroy()
            webView = null
        }
    }

    private companion object {
        const val MAX_RETRIES = 5
        const val RETRY_DELAY_MS = 1000L
    }
}
