/*
 * Drives the app and its tunnel service under Robolectric against StandInServer: connecting and
 * disconnecting through the switch with real bytes sent over the SOCKS port, waiting on a refused
 * cabinet, the Xray config built for a VLESS subscription, per-app and per-site routing, Tube,
 * diagnostics and resuming after an app update. host() installs the keystore provider, starts the
 * server, presets the first-start choice to "new" and makes VpnService.prepare return null, so no
 * consent screen is asked for. The app's service starts only land in Robolectric's queue, so
 * deliver() plays the system: it builds one TunnelService on the first command and hands later
 * commands to it. TunnelService.connection is read through the class and so outlives each test,
 * which is why stop() shuts the service down and waits for it to go idle.
 */
package app.most.phone

import android.Manifest
import android.app.Service
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.most.phone.Screens.checked
import android.content.Intent
import android.net.VpnService
import app.most.phone.Screens.click
import app.most.phone.Screens.shown
import app.most.phone.Screens.tagged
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
import org.json.JSONObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import server.StandInServer
import tun2socks.Tun2Socks
import vpn.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The single TunnelService that deliver() built, or null while no command has reached it;
     * stop() uses it to shut the tunnel down.
     */
    private var service: TunnelService? = null

    @Before fun host() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "new")
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun stop() {
        Screens.closeActivities()
        // The stop command goes through onStartCommand first, so the service takes the same path
        // as when the switch is turned off; only then is onDestroy run.
        service?.let { it.onStartCommand(Intent(context, TunnelService::class.java).setAction(TunnelService.ACTION_STOP), 0, 9); it.onDestroy() }
        // Without this wait the next test could start while this test's connection is still
        // winding down.
        waitUntil("the tunnel to stop") { !TunnelService.connection.busy() }
    }

    /** The system's part: starts the service the app asked for, or hands it the next command. */
    private fun deliver(): Intent {
        // Pulls queued start intents until one targets TunnelService; intents for other services
        // ahead of it are consumed and dropped, and if the queue empties first, first() throws and
        // fails the test.
        val intent = generateSequence { shadowOf(context).nextStartedService }
            .first { it.component?.className == TunnelService::class.java.name }
        val running = service
        // The first command builds and creates the service and runs onStartCommand with start id
        // 1; later ones reach the same instance with start id 2, as a running service receives
        // further commands.
        if (running == null) service = Robolectric.buildService(TunnelService::class.java, intent).create().startCommand(0, 1).get()
        else running.onStartCommand(intent, 0, 2)
        return intent
    }

    /**
     * Signs up a new cabinet, then stores and activates its link as an H2 subscription; the
     * returned link is what StandInServer.cabinet takes to find the cabinet's record.
     */
    private fun cabinet(): String {
        val link = TunnelAccount.signup(context).getString("subscription")
        TunnelAccount.subscription(context, link)
        Subscriptions.activate(context, Subscriptions.rememberH2(context, link))
        return link
    }

    /** The app on the connection page of a new cabinet, connected through the switch. */
    private fun connected(): MainActivity {
        cabinet()
        val activity = Screens.launch()
        checked(activity)
        click(Screens.views(activity).single { it is ConnectionSwitch })
        assertEquals("connect", deliver().action)
        waitUntil("CONNECTED") { TunnelService.connection.phase == ConnectionState.Phase.CONNECTED }
        return activity
    }

    /** The shown view of an open dialog that reads [text]. */
    private fun dialogView(text: String): View = Screens.views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        .first { it is TextView && it.text.toString() == text }

    @Test fun switchConnectsAnH2SubscriptionThroughTheBridgeAndDisconnects() {
        cabinet()
        val activity = Screens.launch()
        // The access check at start announces the new cabinet's trial once.
        waitUntil("the trial message") { shown(activity, "Понятно") }
        click(activity, "Понятно")
        val switch = Screens.views(activity).single { it is ConnectionSwitch }
        click(switch)
        assertEquals("connect", deliver().action)
        waitUntil("CONNECTED") { TunnelService.connection.phase == ConnectionState.Phase.CONNECTED }
        // desired records that the user wants the tunnel up; it turns false again on disconnect,
        // and the package-replaced test sets it true to get a resume.
        assertTrue(PairingStore.desired(context))
        waitUntil("the state on screen") { shown(activity, "Подключено") }

        val port = Tun2Socks.socksPort
        // Echo server on a free loopback port with a backlog of one: it accepts a single
        // connection and copies every byte back until the peer closes.
        val echo = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        Thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }.start()
        Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 10_000
            val input = DataInputStream(socket.getInputStream())
            socket.getOutputStream().write(byteArrayOf(5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
            assertArrayEquals(byteArrayOf(5, 0), ByteArray(2).also(input::readFully))
            // The CONNECT reply for an IPv4 bind address is 10 bytes (version, status, reserved,
            // type, four address bytes, two port bytes); a status byte of 0 means the connect
            // succeeded.
            assertEquals(0, ByteArray(10).also(input::readFully)[1].toInt())
            socket.getOutputStream().write("through the tunnel".toByteArray())
            // 18 is the byte length of "through the tunnel"; reading exactly that many shows the
            // text came back through the proxy and the echo server.
            assertEquals("through the tunnel", String(ByteArray(18).also(input::readFully)))
        }
        echo.close()

        click(switch)
        assertEquals(TunnelService.ACTION_STOP, deliver().action)
        waitUntil("DISCONNECTED") { TunnelService.connection.phase == ConnectionState.Phase.DISCONNECTED }
        // Once disconnected, nothing listens on the SOCKS port, so the connect fails with an
        // IOException.
        assertThrows(IOException::class.java) { Socket("127.0.0.1", port).close() }
        assertEquals(false, PairingStore.desired(context))
    }

    @Test fun cabinetWithoutAccessWaitsWithTheServersMessage() {
        // Sets the cabinet's trialUntil to 0 at the server; the test expects this to leave the
        // cabinet without access.
        StandInServer.cabinet(cabinet())!!.trialUntil = 0
        // Starts the service directly, without the screens; deliver() then hands it the queued
        // command.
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
        // LibXray.running is the config Xray was last started with: its first inbound must be a
        // SOCKS listener on the port tun2socks uses, and its first outbound, tagged proxy, must
        // carry the subscription server's own settings.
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

    @Test fun appsChosenOnlyReachTheVpnBuilderOnReconnectAndAnEmptyChoiceIsRefused() {
        val browser = "org.example.browser"
        // Installs a package that asks for INTERNET, with a uid and a label, so the app-routing
        // list has a row to pick; row() finds it by the contentDescription starting with that
        // label.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = browser
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = browser; uid = 10_123; enabled = true; nonLocalizedLabel = "Browser" }
        })
        val activity = connected()
        click(tagged(activity, "app-routing-open").single())
        fun row() = Screens.views(activity).firstOrNull { it.contentDescription?.startsWith("Browser") == true }
        waitUntil("the applications") { row() != null }
        // ONLY mode applied with nothing picked is refused with a message, and the stored mode
        // stays ALL.
        click(tagged(activity, "app-routing-mode-ONLY").single())
        click(tagged(activity, "app-routing-apply").single())
        assertTrue(shown(activity, "Выберите хотя бы одно установленное приложение"))
        assertEquals(AppRouting.Mode.ALL, AppRouting.load(context).mode)

        click(row()!!)
        click(tagged(activity, "app-routing-apply").single())
        assertEquals(AppRouting.Config(AppRouting.Mode.ONLY, setOf(browser)), AppRouting.load(context))
        assertTrue(shown(activity, "Приложения: Выбранные через VPN · выбрано 1 через VPN"))
        // Cleared so the wait below ends only on the list that the reconnect's builder fills.
        ShadowVpnServiceBuilder.allowed.clear()
        assertEquals("connect", deliver().action)
        waitUntil("the reconnect") { TunnelService.connection.phase == ConnectionState.Phase.CONNECTED && ShadowVpnServiceBuilder.allowed.isNotEmpty() }
        // In ONLY mode, exactly the chosen package reaches the builder's allowed list.
        assertEquals(listOf(browser), ShadowVpnServiceBuilder.allowed)
    }

    @Test fun aSiteIsStoredAsItsRegistrableDomainAndYouTubeIsRefused() {
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        val activity = Screens.launch()
        click(tagged(activity, "app-routing-open").single())
        click(tagged(activity, "bypass-sites").single())
        click(activity, "Добавить сайт")
        (tagged(activity, "site-input").single() as EditText).setText("https://m.news.example.co.uk/world/today?from=app")
        click(tagged(activity, "site-save").single())
        // The scheme, path, query and the m.news subdomains are dropped; since co.uk is a public
        // suffix, the registrable domain is example.co.uk.
        assertEquals(setOf("example.co.uk"), DirectSiteStore.load(context))
        assertTrue(shown(activity, "example.co.uk"))
        click(activity, "Добавить сайт")
        (tagged(activity, "site-input").single() as EditText).setText("www.youtube.com/watch")
        click(tagged(activity, "site-save").single())
        assertTrue(shown(activity, "YouTube и Rutube нельзя добавлять в обход VPN: их маршрутом управляет Tube"))
        assertEquals(setOf("example.co.uk"), DirectSiteStore.load(context))
    }

    @Test fun tubeTurnedOnByTheOwnerReconnectsWithXrayOnTheStandInsOutbound() {
        val activity = connected()
        click(tagged(activity, "youtube-open").single())
        waitUntil("the Tube status") { shown(activity, "Tube выключен") }
        click(tagged(activity, "youtube-switch").single())
        waitUntil("Tube on") { shown(activity, "Tube включён") }
        assertEquals("connect", deliver().action)
        // The running config's outbound tagged youtube, or null while Xray is not running or has
        // no such outbound.
        fun youtube() = LibXray.running?.getJSONArray("outbounds")?.let { outbounds ->
            (0 until outbounds.length()).map(outbounds::getJSONObject).firstOrNull { it.optString("tag") == "youtube" }
        }
        waitUntil("Xray with the Tube outbound") { TunnelService.connection.phase == ConnectionState.Phase.CONNECTED && youtube() != null }
        val server = youtube()!!.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1", server.getString("address"))
        assertEquals(StandInServer.PORT, server.getInt("port"))
        // The Tube outbound must equal YouTubeAccess.configuration's outbound plus a tag; the tag
        // is removed from a copy parsed from text, so the running config stays unchanged.
        assertEquals(YouTubeAccess.configuration(context)!!.getJSONObject("outbound").toString(), JSONObject(youtube().toString()).apply { remove("tag") }.toString())
    }

    @Test fun aUserDeviceAsksTheOwnerForTube() {
        // The cabinet is created at the server directly, not through the app.
        val cabinet = StandInServer.signup()
        // The owner's phone is the cabinet's first device.
        StandInServer.enroll(cabinet.link, "owner-phone")
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        Subscriptions.activate(context, Subscriptions.rememberH2(context, cabinet.link))
        val activity = Screens.launch()
        checked(activity)
        click(tagged(activity, "youtube-open").single())
        waitUntil("the Tube status") { shown(activity, "Tube включает владелец кабинета: отправьте ему запрос") }
        click(tagged(activity, "youtube-switch").single())
        (Screens.views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).first { it is EditText } as EditText).setText("Для лекций")
        click(dialogView("Отправить запрос"))
        // The server records each Tube request, with its text, in the cabinet's tubeRequests.
        waitUntil("the request") { cabinet.tubeRequests.any { it.getString("text") == "Для лекций" } }
    }

    @Test fun theOwnerAllowsARequestAndTubeBecomesAvailableOnThatDevice() {
        val activity = connected()
        val link = TunnelAccount.ownerSubscription(context)
        // A second device joins the owner's cabinet and sends a Tube request through the server's
        // portal.
        StandInServer.enroll(link, "second-phone")
        StandInServer.portal(link, "second-phone", "tube-request", JSONObject().put("text", "Для лекций"))
        click(tagged(activity, "youtube-open").single())
        // Opening the Tube page starts TubePushService; the test starts it as the system would,
        // dropping any other service starts queued ahead of it.
        val push = generateSequence { shadowOf(context).nextStartedService }.first { it.component?.className == TubePushService::class.java.name }
        Robolectric.buildService(TubePushService::class.java, push).create().startCommand(0, 1)
        waitUntil("the owner's prompt") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        click(dialogView("Разрешить услугу"))
        // The prompt closes once the decision is taken, and the inbox is fetched again.
        waitUntil("the decision") { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        assertTrue(StandInServer.portal(link, "second-phone", "youtube-status", JSONObject()).getBoolean("available"))
    }

    @Test fun androidSettingsAndConnectionDiagnosticsOpenFromSettingsWithTheRecordedStages() {
        val activity = connected()
        click(activity, "Настройки")
        click(tagged(activity, "settings-platform").single())
        assertTrue(shown(activity, "Разрешить фон"))
        click(activity, "Диагностика")
        // These are the stages recorded while connected() checked access and connected.
        assertTrue(shown(activity, "access: checked"))
        assertTrue(shown(activity, "connect: connected"))
    }

    @Test fun packageReplacedResumesTheRememberedConnection() {
        val entry = SubscriptionImport.load(context, "${StandInServer.BASE}/sub")
        Subscriptions.activate(context, Subscriptions.put(context, entry))
        Subscriptions.selectRoute(context, entry.getJSONArray("servers").getJSONObject(0).getString("id"))
        PairingStore.desired(context, true)
        // The broadcast is limited to this package; idling the main looper lets the receiver run
        // before the assertions.
        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(context).nextStartedService
        assertEquals(TunnelService::class.java.name, started.component!!.className)
        assertEquals("resume", started.action)
    }
}
