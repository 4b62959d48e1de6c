/*
 * Passes the application context, not the caller's, to initCoreEnv.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import com.belvetec.ang.core.CoreNativeManager

fun initCoreEnvOnPrimary(context: Context) {
    CoreNativeManager.initCoreEnv(context.applicationContext)
}
