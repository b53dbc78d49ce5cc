/*
 * Loads the /sub address of StandInServer through SubscriptionImport and checks the entry it
 * builds. The entry must have a «vless» kind, a name, and a first server whose outbound holds a ws
 * stream over TLS.
 */
package app.most.phone

import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class SubscriptionImportTest {
    @Test fun vlessLinksServedAtAnHttpsUrlBecomeOutbounds() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
        val entry = SubscriptionImport.load(RuntimeEnvironment.getApplication(), "${StandInServer.BASE}/sub")
        assertEquals("vless", entry.getString("kind"))
        assertEquals("Stand-in", entry.getString("name"))
        val server = entry.getJSONArray("servers").getJSONObject(0)
        assertEquals("Stand-in", server.getString("name"))
        val outbound = server.getJSONObject("outbound")
        // The vnext address and port must point back at StandInServer's own host and PORT.
        val vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1", vnext.getString("address"))
        assertEquals(StandInServer.PORT, vnext.getInt("port"))
        val stream = outbound.getJSONObject("streamSettings")
        assertEquals("ws", stream.getString("network"))
        assertEquals("tls", stream.getString("security"))
        // Only the path's prefix is fixed; the rest of it is not checked.
        assertEquals(true, stream.getJSONObject("wsSettings").getString("path").startsWith("/tunnel/vless/"))
    }
}
