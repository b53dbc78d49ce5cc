/*
 * Runs a repeating sync on the main thread for whichever activity is attached, held only weakly.
 * Each tick advances AppAssist and builds its payload on the main thread, sends it on one worker
 * thread, then goes back to the activity's UI thread to hand over the reply and schedule the next
 * tick. Every post first removes the pending tick, so at most one tick waits on the handler.
 */
package app.most.phone

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Identifies this client to the server and keeps the remote assistant in sync: while an activity
 * is attached, AppAssist's payload goes out through the portal action "client-sync" and the
 * server's reply comes back to AppAssist.receive, and its update request to the header's button.
 */
object ClientControl {
    private val handler = Handler(Looper.getMainLooper())
    private val work = Executors.newSingleThreadExecutor()
    private var host: WeakReference<Activity>? = null
    private val tick = Runnable { sync() }

    @JvmStatic fun product(): String = "h2vpn"

    @JvmStatic fun platform(context: Context): String = if (TvMode.enabled(context)) "android-tv" else "android"

    /** Compares versions by their numeric components: "2.10" is after "2.9"; missing parts count as 0. */
    @JvmStatic
    fun compare(a: String, b: String): Int {
        // Only each part's leading digits count: "2.10-rc" gives [2, 10], and a part with none,
        // such as "x", gives 0.
        val left = a.split('.').map { it.takeWhile(Char::isDigit).toLongOrNull() ?: 0L }
        val right = b.split('.').map { it.takeWhile(Char::isDigit).toLongOrNull() ?: 0L }
        for (index in 0 until maxOf(left.size, right.size)) {
            val order = left.getOrElse(index) { 0L }.compareTo(right.getOrElse(index) { 0L })
            if (order != 0) return order
        }
        return 0
    }

    @JvmStatic
    fun attach(activity: Activity) {
        host = WeakReference(activity)
        assistSoon()
    }

    @JvmStatic
    fun detach(activity: Activity) {
        // Only the activity that is attached can clear host, so a late detach from another one
        // leaves it in place.
        if (host?.get() !== activity) return
        host = null
        handler.removeCallbacks(tick)
    }

    /** Syncs now instead of at the next scheduled time. */
    @JvmStatic
    fun assistSoon() {
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    private fun sync() {
        val activity = host?.get() ?: return
        AppAssist.step(activity)
        val payload = AppAssist.payload().put("product", product()).put("platform", platform(activity))
        work.execute {
            // A failed request yields a null reply, and the next tick is still scheduled below.
            val reply = runCatching { TunnelAccount.portal(activity, "client-sync", payload) }.getOrNull()
            activity.runOnUiThread {
                if (host?.get() !== activity) return@runOnUiThread
                if (reply != null) AppAssist.receive(activity, reply.optJSONObject("assist"))
                // A remote update request goes to the header's update button.
                reply?.optJSONObject("update")?.let { update ->
                    activity.window.decorView.findViewWithTag<HeaderUpdateButton>("header-update")?.requestRemote(update)
                }
                handler.removeCallbacks(tick)
                // Polls every second while AppAssist is active, otherwise every 30 seconds.
                handler.postDelayed(tick, if (AppAssist.active()) 1_000L else 30_000L)
            }
        }
    }
}
