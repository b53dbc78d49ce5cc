/*
 * Drives MainActivity through Robolectric as a person would, using the Screens helpers, and checks
 * both what is shown and what ends up in PairingStore, Subscriptions, TunnelAccount and
 * AppRouting. Before every test a fresh AndroidKeyStoreStandIn is installed and StandInServer is
 * started, and after it the launched activities are closed. Most tests store a start choice first,
 * so the launch goes past the first-start page. The first test makes that choice by tapping
 * instead. Texts are matched exactly as the app shows them.
 */
package app.most.phone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import app.most.phone.Screens.click
import app.most.phone.Screens.shown
import app.most.phone.Screens.tagged
import app.most.phone.Screens.texts
import app.most.phone.Screens.waitUntil
import keystore.AndroidKeyStoreStandIn
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each launch finds the keystore and the server ready.
     */
    @Before fun host() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
    }

    @After fun close() = Screens.closeActivities()


    @Test fun firstStartCreatesACabinetWhoseAccessIsConfirmed() {
        val activity = Screens.launch()
        // «Начало работы» is the first-start page, and «Новое подключение» picks a new cabinet
        // there.
        assertTrue(shown(activity, "Начало работы"))
        click(activity, "Новое подключение")
        // The new cabinet's trial is announced once, over the connection page.
        waitUntil("the trial message") { shown(activity, "Пробный доступ на 24 часа включён.") }
        click(activity, "Понятно")
        assertTrue(texts(activity).toString(), shown(activity, "Доступ подтверждён"))
        // The stored subscription is a native link, the same link is kept as the owner's, and the
        // list holds exactly one entry.
        assertTrue(TunnelAccount.nativeLink(TunnelAccount.subscription(context)))
        assertEquals(TunnelAccount.subscription(context), TunnelAccount.ownerSubscription(context))
        assertEquals(1, Subscriptions.list(context).size)
        // The choice is made once: the next start goes straight to the connection page.
        assertFalse(shown(Screens.launch(), "Начало работы"))
    }

    @Test fun addingANativeLinkStoresItAndAMalformedOneIsRefused() {
        // Storing a CHOICE before the launch takes the app past the first-start page, just as a
        // choice made on that page does.
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        val activity = Screens.launch()
        click(tagged(activity, "subscriptions").single())
        click(activity, "Добавить подписку")
        val input = tagged(activity, "subscription-input").single() as EditText
        // A tail shorter than the 43 characters used below is refused: the hint appears, and
        // neither the list nor the subscription value changes.
        input.setText("h2://account/short")
        click(tagged(activity, "subscription-save").single())
        assertTrue(shown(activity, "Вставьте личную ссылку H2·VPN"))
        assertTrue(Subscriptions.list(context).isEmpty())
        assertEquals("", PairingStore.loadValue(context, "subscription"))

        val link = "h2://account/" + "B".repeat(43)
        input.setText(link)
        click(tagged(activity, "subscription-save").single())
        assertEquals(link, TunnelAccount.subscription(context))
        // Each list entry keeps the pasted link under «source».
        assertEquals(listOf(link), Subscriptions.list(context).map { it.getString("source") })
        click(tagged(activity, "subscriptions").single())
        // Reopening the list shows the saved link as the active H2·VPN entry.
        assertTrue(shown(activity, "H2·VPN · активна"))
    }

    @Test fun activeSubscriptionIsNotRemovedWhileTheVpnIsWanted() {
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        Subscriptions.activate(context, Subscriptions.rememberH2(context, "h2://account/" + "C".repeat(43)))
        // Marking the VPN as wanted is what makes removing the active entry fail, and the list
        // stays at one entry.
        PairingStore.desired(context, true)
        val activity = Screens.launch()
        click(tagged(activity, "subscriptions").single())
        click(tagged(activity, "subscription-remove").single())
        assertTrue(shown(activity, "Сначала отключите VPN"))
        assertEquals(1, Subscriptions.list(context).size)
    }

    @Test fun importDeepLinkOpensTheAddPageFilledIn() {
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        val source = "https://links.example/s/v_" + "D".repeat(43)
        // Uri.encode turns the whole https link into one query value, so its own «:» and «/» do
        // not split the deep link.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("h2vpn://import?url=" + Uri.encode(source)))
        val activity = Screens.launch(intent)
        assertEquals(source, (tagged(activity, "subscription-input").single() as EditText).text.toString())
    }

    @Test fun routePickerListsFavouritesFirstAndSavesTheChoice() {
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        val servers = JSONArray()
        // Each server id is its name in lower case, and only «gamma» is a favourite.
        for (name in listOf("Alpha", "Beta", "Gamma")) servers.put(JSONObject().put("id", name.lowercase()).put("name", name).put("outbound", JSONObject()))
        val id = Subscriptions.put(context, JSONObject().put("id", "vless-test").put("kind", "vless").put("source", "vless://x")
            .put("name", "VLESS").put("servers", servers).put("favorite_routes", JSONArray().put("gamma")))
        Subscriptions.activate(context, id)
        val activity = Screens.launch()
        click(tagged(activity, "choose-route").single())
        // The favourite comes first and the others keep their given order. A leading «✓ » is
        // dropped so that only the names are compared.
        assertEquals(listOf("Gamma", "Alpha", "Beta"), tagged(activity, "route").map { (it as android.widget.TextView).text.toString().removePrefix("✓ ") })
        click(activity, "Beta")
        // The choice is stored by its id, not by the name shown.
        assertEquals("beta", Subscriptions.selected(context))
        assertTrue(texts(activity).contains("Сервер: Beta"))
    }

    @Test fun theAppsPageComesBackWithItsUnsavedChoiceAfterRecreation() {
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        val activity = Screens.launch()
        click(tagged(activity, "app-routing-open").single())
        click(tagged(activity, "app-routing-mode-EXCEPT").single())
        (tagged(activity, "app-routing-search").single() as EditText).setText("браузер")
        // The mode and the search text survive recreation, yet the saved mode is still ALL, so the
        // choice is carried across without being saved.
        val again = Screens.recreate(activity)
        assertEquals("браузер", (tagged(again, "app-routing-search").single() as EditText).text.toString())
        assertTrue(tagged(again, "app-routing-mode-EXCEPT").single().isSelected)
        assertEquals(AppRouting.Mode.ALL, AppRouting.load(context).mode)
    }

    @Test fun anActivityRecreatedWithAPageOpenIsLetGo() {
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        // The activity is created in a helper so that no local of this method holds it. The test
        // then collects garbage until the weak reference clears, and it fails after 30 s if the
        // old activity is still reachable.
        val old = recreatedWithAPageOpen()
        waitUntil("the old activity to be collected") { System.gc(); old.get() == null }
    }

    private fun recreatedWithAPageOpen(): WeakReference<Activity> {
        val activity = Screens.launch()
        click(tagged(activity, "subscriptions").single())
        Screens.recreate(activity)
        return WeakReference(activity)
    }

    @Test fun backClosesTheTopmostPageBeforeTheActivity() {
        PairingStore.saveValue(context, RecoveryControls.CHOICE, "recover")
        val activity = Screens.launch()
        click(tagged(activity, "subscriptions").single())
        click(activity, "Добавить подписку")
        // Depth counts the pages stacked over the connection page: the list and the add page make
        // two.
        assertEquals(2, PageScreen.depth(activity))
        activity.onBackPressed()
        assertEquals(1, PageScreen.depth(activity))
        assertTrue(shown(activity, "Подписок пока нет"))
        activity.onBackPressed()
        // With no page left, this back press does not finish the activity; only the next one does.
        assertEquals(0, PageScreen.depth(activity))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
