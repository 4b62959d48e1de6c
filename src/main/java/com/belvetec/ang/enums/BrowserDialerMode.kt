package com.belvetec.ang.enums

enum class BrowserDialerMode {
    OKHTTP,
    WEBVIEW;

    companion object {
        /** Null for a blank or unknown mode: no browser dialer. */
        fun from(value: String?): BrowserDialerMode? = entries.firstOrNull { it.name.equals(value?.trim(), true) }
    }
}
