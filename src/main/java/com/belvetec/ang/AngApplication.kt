/*
 * Opens the app's key-value store when the application process is created.
 */
package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.MmkvManager

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MmkvManager.init(this)
    }
}
