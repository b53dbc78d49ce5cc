package app.most.phone

import android.widget.EditText
import android.widget.TextView
import app.most.phone.Screens.checked
import app.most.phone.Screens.click
import app.most.phone.Screens.owner
import app.most.phone.Screens.shown
import app.most.phone.Screens.tagged
import app.most.phone.Screens.texts
import app.most.phone.Screens.waitUntil
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class CabinetTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before fun host() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
    }

    @After fun close() = Screens.closeActivities()


    private fun type(activity: MainActivity, tag: String, value: String) =
        (tagged(activity, tag).single() as EditText).setText(value)

    @Test fun firstStartRestoresACabinetWithItsLinkAndCodeAndRefusesAWrongCode() {
        val cabinet = StandInServer.signup()
        val activity = Screens.launch()
        click(activity, "Восстановление доступа")
        type(activity, "restore-link", cabinet.link)
        type(activity, "restore-code", "H2-0000-0000-0000")
        click(tagged(activity, "restore-save").single())
        waitUntil("the refusal") { shown(activity, "Неверный код восстановления") }
        assertEquals("", PairingStore.loadValue(context, "subscription"))
        assertEquals("", TunnelAccount.ownerSubscription(context))

        type(activity, "restore-code", cabinet.recoveryCode)
        click(tagged(activity, "restore-save").single())
        checked(activity)
        assertEquals(cabinet.link, TunnelAccount.subscription(context))
        assertTrue(ClientRole.owner(context))
        assertEquals(cabinet.key, PairingStore.loadValue(context, "owner-key"))
        assertTrue(shown(activity, "Личный кабинет"))
    }

    @Test fun aRotatedRecoveryCodeReplacesTheOldOne() {
        val activity = owner()
        click(activity, "Личный кабинет")
        click(activity, "Восстановление")
        val cabinet = StandInServer.cabinet(TunnelAccount.ownerSubscription(context))!!
        val old = cabinet.recoveryCode
        waitUntil("the code") { shown(activity, old) }
        click(activity, "Сменить код")
        click(activity, "Сменить код")
        waitUntil("the new code") { shown(activity, cabinet.recoveryCode) && cabinet.recoveryCode != old }
        val refused = runCatching { TunnelAccount.recoverCabinet(context, cabinet.link, old) }.exceptionOrNull()
        assertEquals("Неверный код восстановления", refused?.message)
    }

    @Test fun aReplacedLinkConnectsAndTheOldOneIsRefusedWithANoticeUntilClosed() {
        val activity = owner()
        val old = TunnelAccount.subscription(context)
        click(activity, "Личный кабинет")
        click(activity, "Смена VPN-ссылки")
        click(activity, "Сменить ссылку")
        checked(activity)
        val link = TunnelAccount.subscription(context)
        assertNotEquals(old, link)
        assertEquals(link, TunnelAccount.ownerSubscription(context))
        assertEquals(link, Subscriptions.active(context)!!.getString("source"))

        click(tagged(activity, "subscriptions").single())
        assertTrue(shown(activity, "Владелец сменил ссылку"))
        click(tagged(activity, "subscription-activate")[Subscriptions.list(context).indexOfFirst { it.getString("source") == old }])
        waitUntil("the refusal") { shown(activity, "Ссылка не найдена") && !shown(activity, "Проверяю доступ") }
        assertTrue(tagged(activity, "access-notice").single().isShown)
        click(tagged(activity, "access-notice-close").single())
        assertTrue(tagged(activity, "access-notice").isEmpty())
        assertEquals("", Subscriptions.active(context)!!.optString("access_message"))
        waitUntil("notices-read") { StandInServer.cabinet(link)!!.noticesRead.any { it.optString("source") == old } }
    }

    @Test fun anInviteLinkCreatesACabinetThatCarriesTheReferral() {
        val referral = StandInServer.signup().referralLink
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        val activity = Screens.launch()
        click(tagged(activity, "subscriptions").single())
        click(activity, "Добавить подписку")
        type(activity, "subscription-input", referral)
        click(tagged(activity, "subscription-save").single())
        assertTrue(shown(activity, referral))
        click(tagged(activity, "cabinet-create").single())
        checked(activity)
        val cabinet = StandInServer.cabinet(TunnelAccount.ownerSubscription(context))!!
        assertEquals(referral, cabinet.referral)

        click(activity, "Личный кабинет")
        click(activity, "Пригласить")
        waitUntil("the invite") { shown(activity, cabinet.referralLink) }
    }

    @Test fun aUserDeviceHasNoCabinetUntilItCreatesItsOwn() {
        val family = StandInServer.signup().link
        // The owner's phone is the cabinet's first device.
        StandInServer.enroll(family, "owner-phone")
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        Subscriptions.activate(context, Subscriptions.rememberH2(context, family))
        val activity = Screens.launch()
        checked(activity)
        assertFalse(texts(activity).contains("Личный кабинет"))

        click(activity, "Настройки")
        click(tagged(activity, "settings-create-h2").single())
        click(tagged(activity, "cabinet-create").single())
        checked(activity)
        assertTrue(texts(activity).contains("Личный кабинет"))
        assertNotEquals(family, TunnelAccount.ownerSubscription(context))
        assertTrue(Subscriptions.list(context).none { it.getString("source") == family })
        click(activity, "Личный кабинет")
        waitUntil("the balance") { shown(activity, "Баланс: 0 ₽") }
        assertTrue((tagged(activity, "cabinet-scroll").single() as CabinetScroll).content!!.isShown)
    }
}
