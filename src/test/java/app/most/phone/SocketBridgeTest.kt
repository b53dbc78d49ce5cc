/*
 * Runs a SocketBridge from a freshly enrolled account and pushes one TCP exchange through its
 * SOCKS5 port to a local echo socket. It then checks the bridge's byte counter.
 */
package app.most.phone

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class SocketBridgeTest {
    @Test fun bridgeFromEnrollRelaysTcpThroughItsSocksPort() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // Signing up gives the subscription, which is stored before fetch and pairing use it.
        TunnelAccount.subscription(context, TunnelAccount.signup(context).getString("subscription"))
        val pairing = TunnelAccount.pairing(context, TunnelAccount.fetch(context))
        val echo = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // The echo thread serves one connection and copies everything it reads back to it.
        Thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }.start()
        SocketBridge(pairing, DirectNetwork(null), DirectDomains.BUILTIN).use { bridge ->
            bridge.probe()
            bridge.start()
            Socket("127.0.0.1", bridge.port()).use { socket ->
                socket.soTimeout = 10_000
                val input = DataInputStream(socket.getInputStream())
                val output = socket.getOutputStream()
                // This is the SOCKS5 greeting: version 5, offering one method, no authentication.
                // The reply 5, 0 selects that method.
                output.write(byteArrayOf(5, 1, 0))
                assertArrayEquals(byteArrayOf(5, 0), ByteArray(2).also(input::readFully))
                output.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
                // The reply is 10 bytes long for an IPv4 bound address, and a second byte of 0
                // means success.
                assertEquals(0, ByteArray(10).also(input::readFully)[1].toInt())
                output.write("ping through the bridge".toByteArray())
                assertEquals("ping through the bridge", String(ByteArray(23).also(input::readFully)))
            }
            // The counter moves just after the bytes are handed on, so the echo may come first.
            val deadline = System.currentTimeMillis() + 5_000
            // «ping through the bridge» is 23 bytes, the amount the first counter must reach.
            while (bridge.traffic()[0] < 23L && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertEquals(23L, bridge.traffic()[0])
        }
        echo.close()
    }
}
