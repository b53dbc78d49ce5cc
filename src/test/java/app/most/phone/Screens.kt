/*
 * Gives the UI tests Robolectric helpers that launch MainActivity, find shown views by text or
 * tag, click them and wait. Every launched controller is kept in one list. That list lets recreate
 * find an activity's controller and lets closeActivities end them all after a test. waitUntil and
 * click advance the main looper by hand, because Robolectric runs main-thread work only when the
 * looper is idled.
 */
package app.most.phone

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.os.Looper

/** Test helpers that look at and act on a screen the way a person would. */
object Screens {
    /**
     * Filled by launch and emptied by closeActivities, which the tests' After steps call.
     */
    private val launched = mutableListOf<ActivityController<out Activity>>()

    /** Starts [type] as Android would, its window in front. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).also(launched::add).get()

    fun launch(intent: Intent? = null) = launch(MainActivity::class.java, intent)

    /** A new cabinet's app on its connection page, its access confirmed, its window in front. */
    fun owner(): MainActivity = launch().also { activity ->
        click(activity, "Новое подключение")
        checked(activity)
    }

    /** Android recreates [activity], as after a configuration change: the new one comes back. */
    fun recreate(activity: Activity): Activity = launched.first { it.get() === activity }.recreate().get()

    /** Ends what a test started, so that work still under way finds its activity gone. */
    fun closeActivities() {
        // runCatching lets a controller that fails to close still leave the rest closed.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
    }

    /** Runs the main looper until [done] holds, while background work goes on; fails after 30 s. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos()
        while (!done()) {
            if (System.nanoTime() > deadline) fail("Timed out waiting for $what")
            // idleFor moves the main looper's clock forward 50 ms and runs whatever falls due,
            // while the sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Waits for the access check to end with [status], closing a trial message that comes with it. */
    fun checked(activity: Activity, status: String = "Доступ подтверждён") {
        waitUntil("the access check") { shown(activity, status) || shown(activity, "Понятно") }
        if (shown(activity, "Понятно")) click(activity, "Понятно")
        assertTrue(texts(activity).toString(), shown(activity, status))
        // The check's progress rows run to their end before another check may start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    }

    fun views(activity: Activity) = views(activity.window.decorView)

    fun views(root: View): List<View> {
        val found = ArrayList<View>()
        fun visit(view: View) {
            // A view that is not shown hides its whole subtree, so the walk stops there.
            if (!view.isShown) return
            found += view
            if (view is ViewGroup) for (index in 0 until view.childCount) visit(view.getChildAt(index))
        }
        visit(root)
        return found
    }

    fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * shown matches any part of a text, whereas click below needs the whole text.
     */
    fun shown(activity: Activity, text: String) = texts(activity).any { text in it }

    fun tagged(activity: Activity, tag: String) = views(activity).filter { it.tag == tag }

    /** Clicks the shown view whose text is [text] and lets the click's frame pass. */
    fun click(activity: Activity, text: String) {
        val view = views(activity).firstOrNull { it is TextView && it.text.toString() == text }
            ?: fail("No shown view reads «$text»: ${texts(activity)}") as Nothing
        click(view)
    }

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
