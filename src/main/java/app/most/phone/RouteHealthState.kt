/*
 * Tracks one server's consecutive failures, whether any check has passed, and when the next check
 * is due.
 */
package app.most.phone

class RouteHealthState {
    var failures = 0
        private set
    var verified = false
        private set
    var nextCheck = 0L
        private set
    val hidden: Boolean
        get() = failures >= 2

    fun requestCheck() {
        nextCheck = 0L
    }

    fun record(ok: Boolean, now: Long) {
        failures = if (ok) 0 else (failures + 1).coerceAtMost(2)
        if (ok) verified = true
        // One failure brings a retry after 5 seconds; a success or a second failure waits 100
        // seconds.
        nextCheck = now + if (failures == 1) 5_000L else 100_000L
    }
}
