/*
 * Turns an age in seconds into a Russian phrase with the correct plural form, and builds the
 * access text from the profiles' _updated_at millisecond timestamp.
 */
package app.most.phone

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/** Human wording for when the subscription was last confirmed. */
object SubscriptionAge {

    @JvmStatic
    fun ago(seconds: Long): String {
        val value = seconds.coerceAtLeast(0)
        if (value < 60) return "только что"
        val (amount, words) = when {
            value < 3_600 -> (value / 60) to arrayOf("минуту", "минуты", "минут")
            value < 86_400 -> (value / 3_600) to arrayOf("час", "часа", "часов")
            value < 2_678_400 -> (value / 86_400) to arrayOf("день", "дня", "дней")
            // Months are counted as 30 days, while the day band reaches 31 days, so 31 days reads
            // as 1 month.
            value < 31_536_000 -> (value / 2_592_000) to arrayOf("месяц", "месяца", "месяцев")
            else -> (value / 31_536_000).coerceAtMost(100) to arrayOf("год", "года", "лет")
        }
        val remainder = amount % 100
        // 11–14 take the third form; otherwise a last digit of 1 takes the first and 2–4 the
        // second; e.g. 21 gives "день" and 12 gives "дней".
        val word = if (remainder in 11..14) words[2] else when (amount % 10) {
            1L -> words[0]
            2L, 3L, 4L -> words[1]
            else -> words[2]
        }
        return "$amount $word назад"
    }

    @JvmStatic
    @JvmOverloads
    fun confirmed(profiles: JSONObject, now: Long = System.currentTimeMillis()): String {
        val updated = profiles.optLong("_updated_at")
        // A missing timestamp, or one more than 2 s ahead of now, yields only the short text.
        return if (updated <= 0 || updated > now + 2_000) {
            "Доступ подтверждён"
        } else "Доступ подтверждён.\nПодписка обновлена ${ago((now - updated) / 1_000)}."
    }
}
