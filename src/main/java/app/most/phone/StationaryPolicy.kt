/*
 * Decides whether the device has stayed still long enough by combining the latest GPS fix with the
 * latest cell observation. location and cell store inputs and ignore any with an older timestamp.
 * A new cell id, or a loss of data, clears the stillness timer and the anchor fix. check tests
 * freshness, mocking, accuracy, speed and distance from the anchor. Any failure restarts the
 * timer; the first passing check starts it. Callers are expected to pass a non-decreasing clock to
 * check.
 */
package app.most.phone

import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class StationaryPolicy {

    class Fix(
        @JvmField val at: Long,
        @JvmField val latitude: Double,
        @JvmField val longitude: Double,
        @JvmField val accuracy: Double,
        @JvmField val speed: Double,
        @JvmField val speedAccuracy: Double,
        @JvmField val mock: Boolean,
    )

    class Decision @JvmOverloads constructor(
        @JvmField val allowed: Boolean,
        @JvmField val remaining: Long,
        @JvmField val detail: String,
        @JvmField val reason: String = if (allowed) "ready" else "wait",
    )

    private var fix: Fix? = null
    private var cell: String = ""
    private var cellAt: Long = -1L
    private var stableSince: Long = -1L
    private var anchor: Fix? = null
    private var lastTick: Long = -1L

    fun location(value: Fix) {
        // Fixes older than the stored one are dropped, so late delivery cannot roll the position
        // back.
        if (fix != null && value.at < fix!!.at) return
        fix = value
    }

    fun cell(value: String, observedAt: Long) {
        if (observedAt < cellAt) return
        // A different cell id suggests movement, so the timer and anchor restart; the same id only
        // refreshes cellAt.
        if (cell != value) reset()
        cell = value
        cellAt = observedAt
    }

    fun unavailable() {
        fix = null
        cell = ""
        cellAt = -1L
        reset()
    }

    fun radioUnavailable() {
        cell = ""
        cellAt = -1L
        reset()
    }

    fun observations(now: Long): String {
        val cellText = if (cellAt < 0) "нет" else "${(max(0L, now - cellAt) / 1000)} сек. назад"
        val gpsText = fix?.let {
            "${max(0L, now - it.at) / 1000} сек. назад · точность ${Math.round(it.accuracy)} м"
        } ?: "ожидается"
        return "Данные о вышке: $cellText\nGPS: $gpsText"
    }

    fun check(now: Long): Decision {
        // A clock that runs backwards makes every stored timestamp meaningless, so all state is
        // cleared.
        if (now < lastTick) {
            unavailable()
            lastTick = now
            return denied("reset", "Проверка начата заново")
        }
        lastTick = now
        // Cell data with a future timestamp is rejected, as is data older than 45 s; e.g. seen at
        // 10 000 with now at 60 000 is 50 000 ms old, so it is denied.
        if (cell.isEmpty() || cellAt > now || now - cellAt > CELL_MAX_AGE_MS) {
            return denied("radio_missing", "Нет свежих данных о сотовой ячейке")
        }
        val current = fix ?: return denied("location_missing", "Жду точное местоположение")
        if (current.at > now || now - current.at > LOCATION_MAX_AGE_MS) {
            return denied("location_missing", "Жду точное местоположение")
        }
        if (current.mock) {
            return denied("mock", "Подменённое местоположение не принимается")
        }
        if (!current.accuracy.isFinite() || current.accuracy < 0 ||
            current.accuracy > MAX_ACCURACY_METRES ||
            !current.latitude.isFinite() || !current.longitude.isFinite() ||
            abs(current.latitude) > 90 || abs(current.longitude) > 180
        ) {
            return denied("accuracy", "Недостаточная точность местоположения")
        }
        // Speed counts as movement only when it still exceeds 0.5 m/s after subtracting twice its
        // accuracy; e.g. 1.5 with accuracy 0.4 leaves 0.7, so it is denied. NaN or negative values
        // skip this test.
        if (current.speed.isFinite() && current.speed >= 0 && current.speedAccuracy.isFinite() &&
            current.speedAccuracy >= 0 &&
            current.speed - 2 * current.speedAccuracy > SPEED_MARGIN_MPS) {
            return denied("moving", "Обнаружено движение · остановитесь на 5 минут")
        }
        anchor?.let { reference ->
            if (distance(reference, current) > max(10.0, reference.accuracy + current.accuracy)) {
                return denied("displaced", "Местоположение изменилось · отсчёт начнётся заново")
            }
        }
        if (stableSince < 0) {
            stableSince = now
            anchor = fix
        }
        // The remaining time is rounded up to whole seconds; e.g. 500 ms left shows 0:01 rather
        // than 0:00.
        val remaining = max(0L, WAIT_MS - (now - stableSince))
        val seconds = (remaining + 999) / 1000
        val detail = if (remaining == 0L) "Неподвижность подтверждена" else {
            "Оставайтесь на месте · %d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
        }
        return Decision(remaining == 0L, remaining, detail)
    }

    private fun reset() {
        stableSince = -1L
        anchor = null
    }

    /**
     * Every denial clears the timer, so the next passing check restarts the full WAIT_MS.
     */
    private fun denied(reason: String, text: String): Decision {
        reset()
        return Decision(false, WAIT_MS, text, reason)
    }

    /** Great-circle (haversine) distance between two fixes, in metres. */
    private fun distance(a: Fix, b: Fix): Double {
        val lat = Math.toRadians(b.latitude - a.latitude)
        val lon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(lat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) *
                sin(lon / 2).pow(2)
        // min caps h at 1 so that rounding cannot push asin out of its domain; 6 371 000 m is the
        // mean Earth radius.
        return 2 * 6_371_000.0 * asin(sqrt(min(1.0, h)))
    }

    companion object {
        const val WAIT_MS = 5 * 60_000L
        const val LOCATION_MAX_AGE_MS = 15_000L
        const val CELL_MAX_AGE_MS = 45_000L
        const val MAX_ACCURACY_METRES = 25.0
        const val SPEED_MARGIN_MPS = 0.5
    }
}
