/*
 * Keeps two volatile millisecond timestamps: connected() sets both, resumedAfterSleep() tests the
 * tick against 120 s, and due() tests the success against 100 s.
 */
package app.most.phone

import kotlin.jvm.Volatile

class TunnelCheckClock {
    @Volatile
    var lastTick = 0L
    @Volatile
    var lastSuccess = 0L

    fun connected(now: Long) {
        lastTick = now
        lastSuccess = now
    }

    fun resumedAfterSleep(now: Long) = now - lastTick >= STALE_MS

    fun due(now: Long) = now - lastSuccess >= INTERVAL_MS

    companion object {
        const val INTERVAL_MS = 100_000L
        const val STALE_MS = 120_000L
    }
}
