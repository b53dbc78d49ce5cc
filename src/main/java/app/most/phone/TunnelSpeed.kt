/*
 * Turns cumulative transmit and receive byte counters into a rate over a sliding three-second
 * window, and formats that rate in bits. Each sample() stores the counter total and time, then
 * appends the change as a timed interval. The rate counts only the part of each interval that lies
 * inside the window.
 */
package app.most.phone

import java.util.ArrayDeque
import java.util.Locale

class TunnelSpeed {
    private data class Interval(val start: Long, val end: Long, val bytes: Double)

    private var previous: Long? = null
    private var at = 0L
    private val intervals = ArrayDeque<Interval>()

    fun reset() {
        previous = null
        at = 0
        intervals.clear()
    }

    // Bytes per second averaged over the last three seconds; a counter drop
    // or a missing previous sample restarts the history.
    fun sample(tx: Long, rx: Long, now: Long): Long {
        if (tx < 0 || rx < 0) {
            reset()
            return 0L
        }
        val total = tx.coerceAtLeast(0L) + rx.coerceAtLeast(0L)
        val old = previous
        val oldAt = at
        previous = total
        at = now
        // A zero or negative time step also drops the history, so the window is rebuilt from the
        // next sample.
        if (old == null || total < old || now - oldAt <= 0) {
            intervals.clear()
            return 0L
        }
        intervals.addLast(Interval(oldAt, now, (total - old).toDouble()))
        val windowStart = now - 3_000L
        while (intervals.isNotEmpty() && intervals.first.end <= windowStart) {
            intervals.removeFirst()
        }
        // The newest interval ends at now, which is later than windowStart, so the deque is never
        // empty here. Example: intervals 0–2000 ms with 2000 B and 2000–4000 ms with 4000 B, at
        // now 4000, give 1000 + 4000 B over 3000 ms, which is 1666 B/s.
        val start = maxOf(windowStart, intervals.first.start)
        val bytes = intervals.sumOf {
            it.bytes * (it.end - maxOf(it.start, windowStart)).toDouble() / (it.end - it.start).toDouble()
        }
        return (bytes * 1_000.0 / (now - start).toDouble()).toLong()
    }

    companion object {
        fun text(bytes: Long): String {
            // Multiplying by 8 turns bytes into bits, so 1500 B/s gives 12 000, which the first
            // branch divides to 12.0.
            val bpsRaw = bytes.coerceAtLeast(0L).toDouble() * 8.0
            if (bpsRaw == 0.0) return ""
            val (value, unit) = when {
                bpsRaw < 1_000_000.0 -> bpsRaw / 1_000.0 to ""
                bpsRaw < 1_000_000_000.0 -> bpsRaw / 1_000_000.0 to ""
                else -> bpsRaw / 1_000_000_000.0 to ""
            }
            return String.format(Locale.forLanguageTag(""), "", value, unit)
        }
    }
}
