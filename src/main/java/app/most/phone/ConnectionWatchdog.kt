/*
 * Tracks download progress for one source and decides when repeated failures should be reported,
 * with every member locking the instance. sample restarts tracking on a new source or a falling
 * counter and records progress after each gain of 16384 or more; failed returns true on the second
 * failure without recent progress.
 */
package app.most.phone

class ConnectionWatchdog {
    private var source: Any? = null
    private var received = 0L
    private var progressAt: Long? = null
    private var failures = 0

    @Synchronized fun sample(current: Any?, downloaded: Long, now: Long) {
        if (current != source || downloaded < received) {
            source = current; received = downloaded; progressAt = null; failures = 0
        } else if (current != null && downloaded - received >= 16384) {
            received = downloaded; progressAt = now; failures = 0
        }
    }
    @Synchronized fun success() { failures = 0 }
    @Synchronized fun retryPending(): Boolean = failures > 0
    // Progress seen within the last 10 seconds clears the failure count.
    @Synchronized fun failed(now: Long): Boolean {
        progressAt?.let { if (now - it in 0L..10_000L) { failures = 0; return false } }
        failures++; return failures >= 2
    }
    @Synchronized fun reset() { source = null; received = 0L; progressAt = null; failures = 0 }
}
