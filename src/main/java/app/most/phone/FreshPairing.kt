/*
 * Holds one remembered code. consume returns its time and clears it only when the same value comes
 * back 0 to 15000 after remember.
 */
package app.most.phone

object FreshPairing {
    private var code: String? = null
    private var at = 0L

    @JvmStatic
    @Synchronized
    fun remember(value: String, now: Long) {
        code = value
        at = now
    }

    @JvmStatic
    @Synchronized
    fun consume(value: String, now: Long): Long? =
        if (code == value && now - at in 0..15_000) {
            code = null
            at
        } else null
}
