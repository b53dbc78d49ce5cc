/*
 * Chooses between the MOST and XRAY paths based on outcomes reported for the frankfurt node. Two
 * frankfurt failures in a row on MOST switch to XRAY, and any frankfurt failure on XRAY switches
 * straight back. While on XRAY, checkedMost counts MOST checks spaced at least MOST_CHECK_MS
 * apart, and three successes in a row restore MOST. The class has no locking of its own.
 */
package app.most.phone

class FrankfurtFailover {
    enum class Path { MOST, XRAY }

    var path = Path.MOST
        private set

    private var failures = 0
    private var successes = 0
    private var lastMostCheck = 0L

    /**
     * Reports for any other node leave all state untouched.
     */
    fun failed(node: String) {
        if (node != FRANKFURT) return
        successes = 0
        if (path == Path.XRAY) {
            path = Path.MOST
            failures = 0
        } else if (++failures >= 2) {
            path = Path.XRAY
            failures = 0
        }
    }

    /**
     * Resets both counters and restarts the check interval, but keeps the current path.
     */
    fun connected(now: Long) {
        failures = 0
        successes = 0
        lastMostCheck = now
    }

    fun shouldCheckMost(now: Long): Boolean =
        path == Path.XRAY && now - lastMostCheck >= MOST_CHECK_MS

    fun checkedMost(ok: Boolean, now: Long): Boolean {
        // Reports made on MOST, or before the interval has elapsed, are dropped without counting.
        // For example, after connected(0), three ok checks at 100000, 200000 and 300000 return
        // true on the third.
        if (!shouldCheckMost(now)) return false
        lastMostCheck = now
        // A failed check restarts the success streak from zero.
        successes = if (ok) successes + 1 else 0
        if (successes < 3) return false
        path = Path.MOST
        failures = 0
        successes = 0
        return true
    }

    companion object {
        const val HOST = "failover.relay.example"
        const val URL = "https://$HOST"
        const val ADDRESS = "203.0.113.10"
        const val PIN = "3b21335389bdf64a48acaaa75a2e9c0744cca8daa017b80cc749198e4e415aa4"
        private const val FRANKFURT = "frankfurt"
        private const val MOST_CHECK_MS = 100_000L
    }
}
