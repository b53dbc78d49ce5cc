/*
 * Checks app updates and the PC route screens under Robolectric against StandInServer. A test puts
 * a release on offer at the server; on opening, the app checks for it, downloads it, verifies the
 * bytes against their SHA-256 digest and hands the installer a FileProvider URI named
 * H2-<code>-<digest>.apk, unless the digest fails or support is controlling the app. AppUpdates
 * keeps one check per process and waits 30 s between automatic checks, so host() moves the clock
 * further on for each test, and withdraw() waits for the check to end and withdraws the release.
 * The last two tests cover scanning and pasting a PC route code and the owner's PC diagnostics
 * pages.
 */
package app.most.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import androidx.core.content.FileProvider
import app.most.phone.Screens.click
import app.most.phone.Screens.shown
import app.most.phone.Screens.tagged
import app.most.phone.Screens.waitUntil
import java.security.MessageDigest
import java.time.Duration
import keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The release's bytes, 150 000 of them cycling from 0 to 250; the installer URI names their
     * digest.
     */
    private val apk = ByteArray(150_000) { (it % 251).toByte() }

    private companion object {
        /** Hours since the last start, one more each test: AppUpdates waits 30 s between automatic checks. */
        var opened = 0L
    }

    @Before fun host() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
        // Longer has passed than before any earlier start, so the app checks for updates on opening.
        ShadowSystemClock.advanceBy(Duration.ofHours(++opened))
        // Each test has its own data folder, while FileProvider keeps the first one it saw for the process.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The update check is one for the process: the next test starts once this one's is over. */
    @After fun withdraw() {
        Screens.closeActivities()
        waitUntil("the update check to end") { !AppUpdates.snapshot(context).busy() }
        StandInServer.withdrawRelease()
    }

    /** The app on its connection page, its first start already chosen. */
    private fun started(): MainActivity {
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        return Screens.launch()
    }

    /** A new cabinet's app, its access confirmed, with release 2.5.0 on offer and installs allowed. */
    private fun ownerOffered(): MainActivity {
        // The 150 passed here reappears in the installer's file name, H2-150-<digest>.apk.
        StandInServer.release(apk, "2.5.0", 150)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        return Screens.owner()
    }

    private fun about(activity: MainActivity) {
        click(activity, "Настройки")
        click(tagged(activity, "settings-about").single())
    }

    @Test fun aNewerReleaseIsOfferedVerifiedAndHandedToTheInstaller() {
        StandInServer.release(apk, "2.5.0", 150)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val activity = started()
        waitUntil("the offer") { shown(activity, "Обновить до 2.5.0") }
        about(activity)
        assertTrue(shown(activity, "Версия 2.4.1 — скоро обновится"))
        assertTrue(shown(activity, "Версия 2.5.0 уже скачана."))
        click(tagged(activity, "about-install").single())
        val installer = shadowOf(activity).nextStartedActivity
        // Lowercase hex, two digits per byte; a negative byte prints as its unsigned value, so -1
        // gives "ff".
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://app.most.phone.updates/updates/H2-150-$sha.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test fun anOlderReleaseOnOfferLeavesTheAppCurrentAndHidesTheHeaderButton() {
        // 2.4.0 with code 140 is not newer than the installed version, so the check ends CURRENT
        // and the header's update button is removed.
        StandInServer.release(apk, "2.4.0", 140)
        val activity = started()
        waitUntil("the check to find the app current") { AppUpdates.snapshot(context).phase == AppUpdates.Phase.CURRENT }
        waitUntil("the header button to go") { tagged(activity, "header-update").isEmpty() }
    }

    @Test fun anUpdateSupportRequestsReachesTheHeaderWhichInstallsIt() {
        val activity = ownerOffered()
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // The server asks this device, by its device_id, to update to 2.5.0 with the matching
        // digest; the installer must then start without a tap.
        StandInServer.requestUpdate(TunnelAccount.cached(context).getString("device_id"), "2.5.0", sha)
        ClientControl.assistSoon()
        waitUntil("the installer") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("content://app.most.phone.updates/updates/H2-150-$sha.apk", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test fun theHeadersInstallIsHeldBackWhileSupportControlsTheApp() {
        val activity = ownerOffered()
        // Support takes control of this device; while it holds control, the header's install is
        // blocked, the server receives a payload with blocked true, and no ACTION_VIEW is started.
        val assist = StandInServer.assistStart(TunnelAccount.cached(context).getString("device_id"), "control")
        ClientControl.assistSoon()
        waitUntil("the banner and the downloaded release") {
            shown(activity, "Поддержка управляет приложением · Завершить") && AppUpdates.readyRelease(context) != null
        }
        click(tagged(activity, "header-update").single())
        waitUntil("the note at the stand-in") { assist.payloads.last().optBoolean("blocked") }
        // Drains every started activity, so none that opens the installer slips past.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        click(activity, "Поддержка управляет приложением · Завершить")
    }

    @Test fun aReleaseWhoseBytesMissItsDigestIsRefusedAndNotInstalled() {
        // The given digest, 64 hex digits, does not match the bytes, so the download is refused:
        // no ready release remains and the install button starts nothing.
        StandInServer.release(apk, "2.5.1", 151, "ab".repeat(32))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val activity = started()
        about(activity)
        click(tagged(activity, "about-check").single())
        waitUntil("the refusal") { shown(activity, "APK повреждён. Повторите скачивание.") }
        assertNull(AppUpdates.readyRelease(context))
        click(tagged(activity, "about-install").single())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun aScannedRouteCodeIsKeptAndAPastedInvalidOneIsRefused() {
        // With the camera permission granted, the scan button opens QrScanActivity for a result.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val activity = started()
        click(activity, "Настройки")
        click(tagged(activity, "settings-pc-route").single())
        click(tagged(activity, "pc-route-scan").single())
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QrScanActivity::class.java.name, scan.intent.component!!.className)
        val node = "pc-" + "0123456789abcdef".repeat(2)
        // A valid code: version 1, a node of "pc-" plus 32 hex digits, and a 32-character token;
        // the scan result carries it in the "code" extra, and it is kept under pending-pc-qr.
        val code = "most://route?v=1&node=$node&token=" + "T".repeat(32)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("code", code))
        assertTrue(shown(activity, "Код ПК сохранён · узел $node"))
        assertEquals(code, PairingStore.loadValue(context, "pending-pc-qr"))

        (tagged(activity, "pc-route-input").single() as EditText).setText("most://route?v=1&node=pc-00")
        // A node this short is refused, and the code kept earlier stays as it was.
        click(tagged(activity, "pc-route-save").single())
        assertTrue(shown(activity, "Это не QR личного сервера H2·VPN. Обновите QR на компьютере."))
        assertEquals(code, PairingStore.loadValue(context, "pending-pc-qr"))
    }

    @Test fun pcRouteRecordsAreListedForTheOwnerAndOpenInDetail() {
        val activity = Screens.owner()
        // Records the route for 6.5 s of real time, then closes.
        PcDiagnostics(context, "pc-" + "a".repeat(32)).apply { start(); Thread.sleep(6_500); close() }
        val cabinet = StandInServer.cabinet(TunnelAccount.ownerSubscription(context))!!
        // Uploads are spaced 15 s apart; the next one takes what the route recorded.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        // kick runs on every poll, so each retry can start an upload.
        waitUntil("the upload") { PcDiagnostics.kick(context); cabinet.diagnostics.isNotEmpty() }

        click(activity, "Личный кабинет")
        click(activity, "Диагностика ПК")
        // The cabinet page starts AdminDiagnosticsActivity; the test launches it from that intent.
        val admin = Screens.launch(AdminDiagnosticsActivity::class.java, shadowOf(activity).nextStartedActivity)
        waitUntil("the sessions") { shown(admin, "Обрывы: ") }
        val list = Screens.views(admin).first { it is ListView } as ListView
        list.performItemClick(list.getChildAt(0), 0, 0)
        waitUntil("the session's detail") { shown(admin, "Пропущено измерений: 0") }
        // The newest sample has five intervals before it, so its speed over them is shown.
        assertTrue(shown(admin, "Скорость, окно 5: ") && !shown(admin, "окно 5: нет данных"))
        click(admin, "К списку сессий")
        waitUntil("the sessions again") { shown(admin, "Вернуться в кабинет") }
        click(admin, "Вернуться в кабинет")
        assertTrue(admin.isFinishing)
    }
}
