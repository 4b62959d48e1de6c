/*
 * Forwards debug, info, warning and error messages to android.util.Log under a tag. Only the error
 * level takes an optional throwable.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun d(tag: String, message: String) = Log.d(tag, message)

    fun i(tag: String, message: String) = Log.i(tag, message)

    fun w(tag: String, message: String) = Log.w(tag, message)

    fun e(tag: String, message: String, throwable: Throwable? = null) = Log.e(tag, message, throwable)
}
