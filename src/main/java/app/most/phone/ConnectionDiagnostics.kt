/*
 * Keeps a bounded in-memory log of short connection events and shows it with a copy button; record
 * and report share the queue under the object's lock.
 */
package app.most.phone

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.SystemClock
import java.util.ArrayDeque

object ConnectionDiagnostics {
    private val events = ArrayDeque<String>()

    @JvmStatic
    @Synchronized
    fun record(stage: String, outcome: String) {
        // Entries that do not match these short letter patterns are dropped silently.
        if (!"[a-z_-]{1,24}".toRegex().matches(stage)) return
        if (!"[A-Za-z_-]{1,48}".toRegex().matches(outcome)) return
        val elapsed = SystemClock.elapsedRealtime() / 1_000L
        // At 64 entries the oldest one is removed first.
        if (events.size == 64) events.removeFirst()
        events.addLast("${elapsed}s $stage: $outcome")
    }

    @JvmStatic
    @Synchronized
    fun report(): String {
        val build = "app.most.phone 2.4.1; Android ${Build.VERSION.SDK_INT}"
        return build + "\nСобытия текущего запуска (время от включения устройства):\n" +
            events.joinToString("\n")
    }

    fun show(activity: Activity) {
        // The report is taken once, so the copied text matches what is shown even if events arrive
        // later.
        val text = report()
        PageScreen.Builder(activity)
            .setTitle("Диагностика подключения")
            .setMessage(text)
            .setPositiveButton("Скопировать") { _, _ ->
                activity.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("Диагностика", text))
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }
}
