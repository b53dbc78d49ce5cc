/*
 * Covers the owner's cabinet pages against StandInServer: topping up the balance on a phone and on
 * a TV, stopping and reselecting a tariff and its effect on the access check, and blocking or
 * limiting other devices. Each test starts from Screens.owner(), an owner's app past its first
 * start, and opens the cabinet page; other devices join through StandInServer.enroll with the
 * cabinet's subscription link. A payment runs as an order: the app starts PaymentActivity with an
 * order id and URL, the test credits that order at the server, and the app shows the new balance.
 */
package app.most.phone

import android.app.Activity
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.TextView
import app.most.phone.Screens.checked
import app.most.phone.Screens.click
import app.most.phone.Screens.shown
import app.most.phone.Screens.tagged
import app.most.phone.Screens.waitUntil
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before fun host() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
    }

    @After fun close() = Screens.closeActivities()

    /** An owner's app after its first start, on the cabinet page. */
    private fun cabinet(): MainActivity {
        val activity = Screens.owner()
        click(activity, "Личный кабинет")
        return activity
    }

    /**
     * The owner's subscription link, which the server uses to find this cabinet when another
     * device enrolls.
     */
    private fun link() = TunnelAccount.ownerSubscription(context)

    @Test fun topUpRefusesAnEmptyAmountThenPaysAndShowsTheCreditedBalance() {
        val activity = cabinet()
        click(activity, "Пополнить")
        // Paying with the amount empty is refused before any payment page opens.
        click(tagged(activity, "payment-pay").single())
        waitUntil("the refusal") { shown(activity, "Укажите сумму") }
        (tagged(activity, "payment-amount").single() as EditText).setText("300")
        // The typed amount is kept as a draft and cleared once the payment page has been started.
        assertEquals("300", PairingStore.loadValue(context, "payment-draft"))
        click(tagged(activity, "payment-pay").single())
        waitUntil("the payment page") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PaymentActivity::class.java.name, started.intent.component!!.className)
        val order = started.intent.getStringExtra("order_id")!!
        assertTrue(PaymentActivity.checkout(started.intent.getStringExtra("url")!!))
        assertTrue(started.intent.getStringExtra("url")!!.endsWith(order))
        assertEquals("", PairingStore.loadValue(context, "payment-draft"))
        // Credited at the server before the result comes back, so the balance the app reloads
        // reads 300.
        StandInServer.credit(order)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil("the new balance") { shown(activity, "Баланс: 300 ₽") }
    }

    @Test fun onTvThePaymentPageWaitsForTheCreditAndReturnsPaid() {
        // With the leanback feature the app runs as on a TV, where PaymentActivity checks the
        // order itself until it is paid.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val activity = cabinet()
        click(activity, "Пополнить")
        (tagged(activity, "payment-amount").single() as EditText).setText("200")
        click(tagged(activity, "payment-pay").single())
        waitUntil("the payment page") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val payment = Screens.launch(PaymentActivity::class.java, started)
        waitUntil("the first check") { shown(payment, "Ожидаю оплату · проверяю автоматически") }
        assertTrue(shown(payment, "Комиссия платёжного сервиса: 6 ₽, на баланс придёт 200 ₽"))
        StandInServer.credit(started.getStringExtra("order_id")!!)
        waitUntil("the credit") { payment.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(payment).resultCode)
    }

    @Test fun aStoppedTariffEndsTheAccessCheckUntilItIsSelectedAgain() {
        val activity = cabinet()
        click(activity, "Тариф")
        waitUntil("the tariff") { shown(activity, "Тариф действует: standard") }
        assertTrue(tagged(activity, "monthly-tariff-table").single().isShown)
        // Stopping the tariff makes access checks fail with the stopped-tariff message until the
        // tariff is selected again.
        click(tagged(activity, "tariff-stop").single())
        waitUntil("the stopped tariff") { shown(activity, "Тариф не включён") }
        click(activity, "Подключение")
        click(activity, "Проверить доступ")
        checked(activity, "Тариф остановлен. Включите тариф в кабинете.")

        click(activity, "Личный кабинет")
        click(activity, "Тариф")
        waitUntil("the tariff") { tagged(activity, "tariff-select").isNotEmpty() }
        click(tagged(activity, "tariff-select").single())
        waitUntil("the selected tariff") { shown(activity, "Тариф действует: standard") }
        click(activity, "Подключение")
        click(activity, "Проверить доступ")
        checked(activity)
    }

    @Test fun aSecondDeviceIsListedAndBlockingItRefusesItsEnroll() {
        val activity = cabinet()
        // The first enroll of a new device is approved, bringing the list to two.
        assertEquals("approved", StandInServer.enroll(link(), "second-phone").getString("state"))
        click(activity, "Устройства")
        waitUntil("the devices") { shown(activity, "H2 — 2") }
        assertEquals(2, activity.assistViewDevices().length())
        click(tagged(activity, "device").first { (it as TextView).text.startsWith("Second phone") })
        assertTrue(shown(activity, "Устройство · Second phone"))
        click(tagged(activity, "device-block").single())
        waitUntil("the list again") { shown(activity, "H2 — 2") && !shown(activity, "Устройство · Second phone") }
        assertEquals("Устройство заблокировано владельцем кабинета.", StandInServer.enroll(link(), "second-phone").getString("message"))
    }

    @Test fun aLimitOfOneRefusesASecondDevice() {
        val activity = cabinet()
        click(activity, "Подключение")
        click(tagged(activity, "access-settings").single())
        waitUntil("the limit") { shown(activity, "Лимит не задан") }
        (tagged(activity, "limit-input").single() as EditText).setText("1")
        click(tagged(activity, "limit-save").single())
        // With a limit of 1 and the owner's phone already enrolled, a second device is refused.
        waitUntil("the saved limit") { shown(activity, "Не больше 1 устройств") }
        assertEquals("В кабинете уже максимум устройств. Удалите лишнее или поднимите лимит.",
            StandInServer.enroll(link(), "second-phone").getString("message"))
    }
}
