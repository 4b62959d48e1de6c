// A plain stand-in for the host's tun device, which Robolectric lacks (tests only): a file serves as
// the interface that VpnService.Builder.establish() returns, and the apps kept out of it are checked
// against the app's own PackageManager, as the host checks them, and kept with that interface.
package com.belvetec.ang.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val disallowed = mutableListOf<String>()

    /** Throws PackageManager.NameNotFoundException for an app that is not installed. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        disallowedApplications = disallowed.toList()
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The apps kept out of the interface established last. */
        var disallowedApplications = emptyList<String>()
            private set
    }
}
