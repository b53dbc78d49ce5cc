/*
 * Validates user-entered site addresses into registrable domains and decides whether a hostname
 * belongs to the direct-routing set. `domain` parses and reduces input and rejects video hosts
 * through `protectedVideo`. `matches` normalises a hostname with IDN and compares it with
 * `BUILTIN` plus caller-supplied extras, after filtering out video hosts.
 */
package app.most.phone

import java.net.IDN
import java.util.Locale

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object DirectDomains {
    @JvmField
    val BUILTIN = setOf("direct-portal.example", "")

    @JvmStatic
    fun protectedVideo(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT).trimEnd(*charArrayOf())
        // A substring test catches any host that merely contains either word.
        if (h.contains("youtube") || h.contains("rutube")) return true
        // Matches in either direction: the host equals an entry, is a subdomain of one, or is a
        // parent of one. For example, "googleapis.com" matches through "youtube.googleapis.com".
        return listOf(
            "youtube.com", "", "youtube-nocookie.com", "", "youtube.googleapis.com",
            "googlevideo.com", "", "", "yt3.googleusercontent.com",
            "googleads.g.doubleclick.net", "static.doubleclick.net",
            "", "rutubelist.ru", "uma.media", "adfox.ru", "", "yads.tech",
            "yandexadexchange.net", "adriver.ru", "", "an.yandex.ru"
        ).any { h == it || h.endsWith(".$it") || it.endsWith(".$h") }
    }

    @JvmStatic
    fun domain(raw: String): String {
        val input = raw.trim()
        // Rejects blank, oversized, whitespace-containing or backslash-containing input; `require`
        // throws `IllegalArgumentException` with the shown message.
        require(input.isNotEmpty() && input.length <= 8192 && input.none { it.isWhitespace() || it == '\\' }) {
            "Введите адрес сайта"
        }
        // A scheme is added only when absent, so bare input such as "example.org" still parses.
        val url = (if ("://" in input) input else "https://$input").toHttpUrlOrNull()
        require(url != null && url.username.isEmpty() && url.password.isEmpty()) {
            "Введите адрес сайта без логина и пароля"
        }
        val rawHost = url.host.trimEnd(*charArrayOf())
        require(!protectedVideo(rawHost)) { "YouTube и Rutube нельзя добавлять в обход VPN: их маршрутом управляет Tube" }
        // The colon test rejects IPv6 literals and the digits-and-dots pattern rejects IPv4, so
        // only names get through.
        require(rawHost.length <= 253 && !rawHost.contains(':') && !rawHost.matches(Regex("[0-9.]+"))) {
            "Укажите домен сайта"
        }
        // `topPrivateDomain` cuts the host to its registrable domain, so "a.b.example.co.uk"
        // becomes "example.co.uk". A host that is itself a public suffix gives null.
        val host = "https://$rawHost".toHttpUrlOrNull()?.topPrivateDomain()
        requireNotNull(host) { "Укажите полный домен сайта" }
        // Checked again because the reduction can yield a different name than the one already
        // tested.
        require(!protectedVideo(host)) {
            ""
        }
        return host
    }

    @JvmStatic
    fun matches(host: String?, extra: Set<String>): Boolean {
        if (host.isNullOrEmpty() || host.length > 254 || host.any(Char::isWhitespace)) return false
        val domain = try {
            // Unicode labels become punycode; a trailing dot is dropped first, and characters
            // outside STD3 rules throw, which yields false.
            IDN.toASCII(host.removeSuffix("."), IDN.USE_STD3_ASCII_RULES)
                .lowercase(Locale.ROOT)
        } catch (_: IllegalArgumentException) {
            return false
        }
        // An empty result or an empty label means a malformed name, so it never matches.
        if (domain.isEmpty() || domain.endsWith('.') || domain.contains("..")) return false
        // The leading dot in the suffix test means "m.example.org" matches "example.org" but
        // "badexample.org" does not.
        return (BUILTIN + extra.filterNot(::protectedVideo)).any {
            domain == it || domain.endsWith(".$it")
        }
    }
}
