// Stand-in for the packet engine between the VPN interface and the local SOCKS port (a tun2socks
// library): none is in the tree and no registry serves one, and the engine is not rebuilt. It takes
// the interface and the port that TunnelService hands it and moves no packets.
package tun2socks

import android.os.ParcelFileDescriptor

object Tun2Socks {
    /** The SOCKS port the engine was started with, 0 when stopped. */
    @Volatile var socksPort = 0
        private set
    private var tun: ParcelFileDescriptor? = null

    @JvmStatic @Synchronized fun start(tun: ParcelFileDescriptor, socksPort: Int) {
        this.tun = tun
        this.socksPort = socksPort
    }

    @JvmStatic @Synchronized fun stop() {
        tun = null
        socksPort = 0
    }
}
