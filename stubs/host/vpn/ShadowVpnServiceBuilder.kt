// Stand-in for the device's VPN interface, which Robolectric does not provide (its
// VpnService.Builder throws on per-app rules and establishes nothing): the per-app rules are
// accepted (the allowed ones recorded for tests) and establish() hands out a file in place of the
// tun interface. Registered for the host in src/test/resources/robolectric.properties.
package vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation fun addAllowedApplication(name: String): VpnService.Builder = builder.also { allowed += name }

    @Implementation fun addDisallowedApplication(name: String): VpnService.Builder = builder

    /**
     * Android returns a tun interface, or null for an unprepared app; this stub always opens a new
     * temporary file.
     */
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        /** The applications handed to the VPN builders so far. */
        @JvmField val allowed = java.util.concurrent.CopyOnWriteArrayList<String>()
    }
}
