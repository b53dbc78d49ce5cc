/*
 * Limits how often access is refreshed. After a confirmation, refresh skips fetching and returns
 * null until the next slot every RETRY_MS, as long as GRACE_MS has not passed. Account errors
 * clear the state and propagate, while I/O errors inside the grace window are swallowed and push
 * the retry to the next slot.
 */
package app.most.phone

import java.io.IOException

class AccessRenewal {
  private var confirmedAt: Long? = null
  private var retryAt = 0L

  fun confirmed(at: Long) {
    confirmedAt = at
    retryAt = at + RETRY_MS
  }

  @Throws(IOException::class)
  fun <T> refresh(clock: () -> Long, fetch: () -> T): T? {
    val now = clock()
    val lastConfirmed = confirmedAt
    if (now < retryAt && lastConfirmed != null && now - lastConfirmed < GRACE_MS) return null
    return try {
      fetch().also {
        val successfulAt = clock()
        confirmedAt = successfulAt
        retryAt = successfulAt + RETRY_MS
      }
    } catch (error: TunnelAccount.AccountError) {
      confirmedAt = null
      retryAt = 0
      throw error
    } catch (error: IOException) {
      val failedAt = clock()
      // For example, confirmed at 0 and failing at 7 minutes gives retryAt 10 minutes, and at 55
      // minutes or later the error is rethrown.
      if (lastConfirmed != null && failedAt - lastConfirmed < GRACE_MS) {
        // Schedule the next attempt on the next retry slot counted from the last confirmation
        retryAt = lastConfirmed + ((failedAt - lastConfirmed) / RETRY_MS + 1) * RETRY_MS
        null
      } else {
        throw error
      }
    }
  }

  companion object {
    const val RETRY_MS = 5 * 60 * 1000L
    const val GRACE_MS = 55 * 60 * 1000L
  }
}
