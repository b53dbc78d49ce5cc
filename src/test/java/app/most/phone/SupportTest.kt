/*
 * Tests the support chat and the remote-assist sessions of MainActivity against StandInServer, and
 * each test starts from owner(), a new cabinet with confirmed access. StandInServer posts support
 * replies and runs assist sessions, and the tests read their frames and payloads and send them
 * commands. ClientControl.assistSoon makes the app pick up a session without waiting. View
 * sessions are checked for navigation and scrolling. A control session is checked for typing, for
 * refusing a payment and for ending from its banner.
 */
package app.most.phone

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import app.most.phone.Screens.click
import app.most.phone.Screens.owner
import app.most.phone.Screens.shown
import app.most.phone.Screens.tagged
import app.most.phone.Screens.waitUntil
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import keystore.AndroidKeyStoreStandIn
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before fun host() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
    }

    @After fun close() = Screens.closeActivities()

    /**
     * The owner's subscription link is how StandInServer addresses this cabinet's support replies.
     */
    private fun link() = TunnelAccount.ownerSubscription(context)

    /** Support starts a session on this device, which takes it at its next sync. */
    private fun assist(mode: String): StandInServer.Assist {
        // The session is keyed by the device_id of the cached account.
        val assist = StandInServer.assistStart(TunnelAccount.cached(context).getString("device_id"), mode)
        ClientControl.assistSoon()
        waitUntil("the first frame") { assist.frames().isNotEmpty() }
        return assist
    }

    @Test fun aSentMessageComesBackAndAnAnsweredPhotoOpens() {
        val activity = owner()
        click(activity, "Поддержка")
        waitUntil("the empty history") { shown(activity, "Напишите, что случилось") }
        (tagged(activity, "support-input").single() as EditText).setText("Не открывается сайт")
        // The draft is stored as it is typed and cleared once the message is sent.
        assertEquals("Не открывается сайт", PairingStore.loadValue(context, "support-draft"))
        click(tagged(activity, "support-send").single())
        waitUntil("the message in the history") { shown(activity, "Вы: Не открывается сайт") }
        assertEquals("", (tagged(activity, "support-input").single() as EditText).text.toString())
        assertEquals("", PairingStore.loadValue(context, "support-draft"))

        // An 8×8 PNG is enough for a reply that carries a photo.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        StandInServer.supportReply(link(), "Вот как настроить", png)
        waitUntil("the photo") { shown(activity, "Открыть фото") }
        assertTrue(shown(activity, "Поддержка: Вот как настроить"))
    }

    /** On a phone's width, where the hint alone is narrower than the room beside «➤». */
    @Config(qualifiers = "w411dp")
    @Test fun fromTheCabinetALongHistoryScrollsToTheInputBesideTheSendButton() {
        val activity = owner()
        repeat(30) { StandInServer.supportReply(link(), "Ответ $it") }
        click(activity, "Личный кабинет")
        click(tagged(activity, "nav-support").single())
        waitUntil("the history") { shown(activity, "Поддержка: Ответ 29") }
        val input = tagged(activity, "support-input").single() as EditText
        // The nearest NestedScrollView above the input is the one that gets scrolled to its end.
        val page = generateSequence(input.parent) { it.parent }.filterIsInstance<NestedScrollView>().first()
        page.fullScroll(View.FOCUS_DOWN)
        // Idling the looper lets the scroll and the layout finish before any sizes are read.
        shadowOf(Looper.getMainLooper()).idle()
        val row = input.parent as View
        assertTrue(input.height > 0 && input.getGlobalVisibleRect(Rect()))
        // The input takes the row's width minus the send button's, so it sits beside the button
        // rather than under it.
        assertEquals(row.width - tagged(activity, "support-send").single().width, input.width)
        input.setText("Длинная история")
        click(tagged(activity, "support-send").single())
        waitUntil("the message in the history") { shown(activity, "Вы: Длинная история") }
    }

    @Test fun aViewSessionOpensTheNavigatedPageAndDescribesItInTheNextFrame() {
        val activity = owner()
        val assist = assist("view")
        StandInServer.assistCommand(assist, JSONObject().put("action", "navigate").put("screen", "subscriptions"))
        // Depth 1 means the list opened as a page over the connection page.
        waitUntil("the subscriptions page") { shown(activity, "Подписки") && PageScreen.depth(activity) == 1 }
        waitUntil("a frame of it") {
            // The last frame must list a link to the subscription-add screen, showing that the
            // frame describes the page just opened.
            val links = assist.frames().last().getJSONObject("views").getJSONArray("links")
            (0 until links.length()).any { links.getJSONObject(it).getString("screen") == "subscription-add" }
        }
        StandInServer.assistEnd(assist)
        // Ending the session at StandInServer is not enough on its own; the app learns of it at a
        // sync, and assistSoon brings that sync forward.
        ClientControl.assistSoon()
        waitUntil("the session to end") { !AppAssist.active() }
    }

    @Test fun aViewSessionScrollsTheCabinet() {
        val activity = owner()
        val assist = assist("view")
        StandInServer.assistCommand(assist, JSONObject().put("action", "navigate").put("screen", "cabinet"))
        waitUntil("the cabinet") { tagged(activity, "cabinet-scroll").isNotEmpty() }
        scroll(assist, 120)
        // Scrolling by 120 must move the cabinet's scroll view off its top.
        assertTrue(tagged(activity, "cabinet-scroll").single().scrollY > 0)
    }

    @Test fun aViewSessionScrollsTheFullSupportPageUnderALongHistory() {
        val activity = owner()
        repeat(30) { StandInServer.supportReply(link(), "Ответ $it") }
        click(activity, "Поддержка")
        waitUntil("the history") { shown(activity, "Поддержка: Ответ 29") }
        scroll(assist("view"), 700)
        val input = tagged(activity, "support-input").single()
        // It is enough that any ScrollView above the input has moved, whichever one handled the
        // scroll.
        assertTrue(generateSequence(input.parent) { it.parent }.filterIsInstance<ScrollView>().any { it.scrollY > 0 })
    }

    /** Support scrolls at the middle of the frame it has seen, and the app acknowledges it without a note. */
    private fun scroll(assist: StandInServer.Assist, dy: Int) {
        val frames = assist.frames().size
        // Waiting for two new frames, for example from 3 to 5, makes sure at least one was sent
        // wholly after this call, of the page now shown.
        waitUntil("a frame of the page") { assist.frames().size > frames + 1 }
        StandInServer.assistCommand(assist, JSONObject().put("action", "scroll").put("x", 0.5).put("y", 0.5).put("dy", dy))
        // The last payload must acknowledge this command's sequence number.
        waitUntil("the command's acknowledgement") { assist.payloads.last().optLong("ack") == assist.seq }
        assertEquals("", assist.payloads.last().optString("note"))
    }

    @Test fun aControlSessionTypesIntoTheAddPageAndCannotLeaveTheAppAndEndsFromTheBanner() {
        val activity = owner()
        val assist = assist("control")
        waitUntil("the banner") { shown(activity, "Поддержка управляет приложением · Завершить") }
        click(tagged(activity, "subscriptions").single())
        click(activity, "Добавить подписку")
        assertTrue(shown(activity, "Поддержка управляет приложением · Завершить"))
        val input = tagged(activity, "subscription-input").single() as EditText
        input.requestFocus()
        val frames = assist.frames().size
        waitUntil("a frame of the add page") { assist.frames().size > frames + 1 }
        // Text from a control session goes into the input that was given focus above.
        StandInServer.assistCommand(assist, JSONObject().put("action", "text").put("text", "vless://from-support"))
        waitUntil("the typed text") { input.text.toString() == "vless://from-support" }

        // The pages are closed directly, without pressing back, to reach the cabinet.
        PageScreen.closeAll(activity)
        click(activity, "Личный кабинет")
        click(activity, "Пополнить")
        (tagged(activity, "payment-amount").single() as EditText).setText("100")
        click(tagged(activity, "payment-pay").single())
        assertTrue(shown(activity, "Это действие доступно только пользователю на устройстве."))
        // No activity was started for the payment, and a payload then tells StandInServer that the
        // action was blocked.
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult())
        waitUntil("the note at the stand-in") { assist.payloads.last().optBoolean("blocked") }

        click(activity, "Поддержка управляет приложением · Завершить")
        // The app ends the session at once, and StandInServer learns of it afterwards.
        assertFalse(AppAssist.active())
        waitUntil("the end at the stand-in") { assist.ended }
    }
}
