package com.belvetec.ang.util

import androidx.core.content.ContextCompat
import java.net.ServerSocket

object Utils {
    /** The app's own broadcasts only; system broadcasts such as screen on/off still arrive. */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    fun findRandomFreePort(): Int = ServerSocket(0).use { it.localPort }
}
