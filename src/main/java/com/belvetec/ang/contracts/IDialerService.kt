/*
 * Shared contract of both browser dialers: start at an address, then stop.
 */
package com.belvetec.ang.contracts

import android.content.Context

interface IDialerService {
    fun start(context: Context, server: String)

    fun stop()
}
