/*
 * Keeps running upload and download totals and speeds for the notification, fed by raw cumulative
 * tx/rx counters passed to sample. A change of identity resets the baselines and the speed
 * trackers, and negative counters mark the data as unavailable until the next valid sample.
 * Companion helpers format byte counts with Russian units and elapsed time as a clock.
 */
package app.most.phone

import java.util.Locale
import kotlin.ranges.coerceAtLeast

/**
 * Состояние скорости и объема трафика для уведомления.
 */
internal class NotificationTraffic {
    private val up = TunnelSpeed()
    private val down = TunnelSpeed()
    /**
     * This is the identity of the current counter source. Comparing with != uses equals, so a new
     * but equal identity keeps the baselines.
     */
    private var source: Any? = null
    private var previousTx = 0L
    private var previousRx = 0L
    var uploaded = 0L
        private set
    var downloaded = 0L
        private set
    var upSpeed = 0L
        private set
    var downSpeed = 0L
        private set
    var available = true
        private set

    fun unavailable() {
        available = false
        upSpeed = 0
        downSpeed = 0
        up.reset()
        down.reset()
    }

    fun reset() {
        source = null
        previousTx = 0
        previousRx = 0
        uploaded = 0
        downloaded = 0
        upSpeed = 0
        downSpeed = 0
        up.reset()
        down.reset()
        available = true
    }

    fun sample(identity: Any?, tx: Long, rx: Long, now: Long) {
        // Negative counters hide the speeds but keep the accumulated totals.
        if (tx < 0 || rx < 0) {
            unavailable()
            return
        }
        available = true
        // After a switch the baselines are 0, so the new source's whole current tx and rx are
        // added to the totals.
        if (identity != source) {
            source = identity
            previousTx = 0
            previousRx = 0
            up.reset()
            down.reset()
        }
        // A null identity still keeps the totals, but it reports zero speed.
        if (identity == null) {
            upSpeed = 0
            downSpeed = 0
            return
        }
        // Если счетчик уменьшился, он был сброшен: новое значение учитывается целиком.
        uploaded += if (tx >= previousTx) tx - previousTx else tx.coerceAtLeast(0)
        downloaded += if (rx >= previousRx) rx - previousRx else rx.coerceAtLeast(0)
        previousTx = tx
        previousRx = rx
        upSpeed = up.sample(tx, 0, now)
        downSpeed = down.sample(rx, 0, now)
    }

    fun speeds(): String = if (available) {
        "↑ ${TunnelSpeed.text(upSpeed)} ↓ ${TunnelSpeed.text(downSpeed)}"
    } else {
        "↑ — ↓ —"
    }

    fun volume(): String = "↑ ${bytes(uploaded)} ↓ ${bytes(downloaded)}"

    companion object {
        /**
         * With the ru locale the decimal separator is a comma: 1536 gives "1,5 КБ" and 3145728
         * gives "3,00 МБ".
         */
        fun bytes(value: Long): String = when {
            value < 1024 -> "$value Б"
            value < 1024 * 1024 -> String.format(Locale.forLanguageTag("ru"), "%.1f КБ", value / 1024.0)
            value < 1024L * 1024 * 1024 -> String.format(Locale.forLanguageTag("ru"), "%.2f МБ", value / 1048576.0)
            else -> String.format(Locale.forLanguageTag("ru"), "%.2f ГБ", value / 1073741824.0)
        }

        /**
         * Negative input clamps to zero. 65000 ms gives "01:05", and 3725000 ms (3725 s) gives
         * "1:02:05".
         */
        fun elapsed(milliseconds: Long): String {
            val seconds = milliseconds.coerceAtLeast(0) / 1000
            return if (seconds < 3600) {
                String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
            } else {
                String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
            }
        }
    }
}
