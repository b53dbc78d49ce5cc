package app.most.phone

import android.app.Service
import android.content.Intent
import android.net.VpnService
import app.most.phone.Screens.click
import app.most.phone.Screens.shown
import app.most.phone.Screens.waitUntil
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import keystore.AndroidKeyStoreStandIn
import libXray.LibXray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import server.StandInServer
import tun2socks.Tun2Socks

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private var service: TunnelService? = null

    @Before fun host() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "new")
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun stop() {
        service?.let { it.onStartCommand(Intent(context, TunnelService::class.java).setAction(TunnelService.ACTION_STOP), 0, 9); it.onDestroy() }
        waitUntil("the tunnel to stop") { !TunnelService.connection.busy() }
    }

    /** The system's part: starts the service the app asked for, or hands it the next command. */
    private fun deliver(): Intent {
        val intent = shadowOf(context).nextStartedService
        val running = service
        if (running == null) service = Robolectric.buildService(TunnelService::class.java, intent).create().startCommand(0, 1).get()
        else running.onStartCommand(intent, 0, 2)
        return intent
    }

    private fun cabinet(): String {
        val link = TunnelAccount.signup(context).getString("subscription")
        TunnelAccount.subscription(context, link)
        Subscriptions.activate(context, Subscriptions.rememberH2(context, link))
        return link
    }

    @Test fun switchConnectsAnH2SubscriptionThroughTheBridgeAndDisconnects() {
        cabinet()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The access check at start announces the new cabinet's trial once.
        waitUntil("the trial message") { shown(activity, "Понятно") }
        click(activity, "Понятно")
        val switch = Screens.views(activity).single { it is ConnectionSwitch }
        click(switch)
        assertEquals("connect", deliver().action)
        waitUntil("CONNECTED") { TunnelService.connection.phase == ConnectionState.Phase.CONNECTED }
        assertTrue(PairingStore.desired(context))
        waitUntil("the state on screen") { shown(activity, "Подключено") }

        val port = Tun2Socks.socksPort
        val echo = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        Thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }.start()
        Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 10_000
            val input = DataInputStream(socket.getInputStream())
            socket.getOutputStream().write(byteArrayOf(5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
            assertArrayEquals(byteArrayOf(5, 0), ByteArray(2).also(input::readFully))
            assertEquals(0, ByteArray(10).also(input::readFully)[1].toInt())
            socket.getOutputStream().write("through the tunnel".toByteArray())
            assertEquals("through the tunnel", String(ByteArray(18).also(input::readFully)))
        }
        echo.close()

        click(switch)
        assertEquals(TunnelService.ACTION_STOP, deliver().action)
        waitUntil("DISCONNECTED") { TunnelService.connection.phase == ConnectionState.Phase.DISCONNECTED }
        assertThrows(IOException::class.java) { Socket("127.0.0.1", port).close() }
        assertEquals(false, PairingStore.desired(context))
    }

    @Test fun cabinetWithoutAccessWaitsWithTheServersMessage() {
        StandInServer.cabinet(cabinet())!!.trialUntil = 0
        context.startForegroundService(Intent(context, TunnelService::class.java).setAction("connect"))
        deliver()
        waitUntil("WAITING") { TunnelService.connection.phase == ConnectionState.Phase.WAITING }
        assertEquals("Пробный период закончился. Пополните баланс.", TunnelService.lastError)
    }

    @Test fun vlessSubscriptionStartsXrayWithTheConfigItBuilds() {
        val entry = SubscriptionImport.load(context, "${StandInServer.BASE}/sub")
        Subscriptions.activate(context, Subscriptions.put(context, entry))
        context.startForegroundService(Intent(context, TunnelService::class.java).setAction("connect"))
        deliver()
        waitUntil("CONNECTED") { TunnelService.connection.phase == ConnectionState.Phase.CONNECTED }
        val config = LibXray.running!!
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals(Tun2Socks.socksPort, inbound.getInt("port"))
        assertEquals("socks", inbound.getString("protocol"))
        val proxy = config.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("proxy", proxy.getString("tag"))
        val outbound = entry.getJSONArray("servers").getJSONObject(0).getJSONObject("outbound")
        assertEquals(outbound.getJSONObject("settings").toString(), proxy.getJSONObject("settings").toString())
        // The stand-in engine holds the SOCKS inbound the config names.
        Socket("127.0.0.1", Tun2Socks.socksPort).close()
    }

    @Test fun packageReplacedResumesTheRememberedConnection() {
        val entry = SubscriptionImport.load(context, "${StandInServer.BASE}/sub")
        Subscriptions.activate(context, Subscriptions.put(context, entry))
        Subscriptions.selectRoute(context, entry.getJSONArray("servers").getJSONObject(0).getString("id"))
        PairingStore.desired(context, true)
        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(context).nextStartedService
        assertEquals(TunnelService::class.java.name, started.component!!.className)
        assertEquals("resume", started.action)
    }
}
