/*
 * Decides how hosts in a fixed set of video, advertising and analytics domains are routed, and
 * turns those decisions into routing rules. Every lookup lowercases the host and tests it against
 * selectors. The main list marks which hosts the policy governs. The second list names hosts that
 * still go direct while the policy is on. direct answers for one host, and rules emits the same
 * split as JSON.
 */
package app.most.phone

import java.net.URI
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

internal object RutubePolicy {
    const val SOURCE_SHA256 = ""

    private val domains = listOf(
        "domain:rutube.ru", "", "domain:rutubelist.ru", "", "domain:uma.media",
        "domain:adfox.ru", "domain:yads.tech", "domain:yandexadexchange.net", "full:yandex.ru",
        "full:www.yandex.ru", "full:an.yandex.ru", "full:yastatic.net", "full:avatars.mds.yandex.net",
        "full:ad.adriver.ru", "full:sync.upravel.com", "full:px.adhigh.net", "full:wcm.weborama-tech.ru",
        "full:tns-counter.ru", "", "full:m-22820.fraudshallnotpass.com",
        "full:api.vigo.tech", "full:cdn.vigo.tech", "full:report.appmetrica.yandex.net", "full:mc.yandex.ru",
        "full:mc.yandex.com", "", "full:strm.yandex.ru", "full:log.strm.yandex.ru",
        "full:931131.log.rutube.ru", "full:941131.log.rutube.ru", "full:a.rutube.ru", "full:ac.rutube.ru",
        "", "full:bl.rutube.ru", "full:ev.adriver.ru", "full:goya.rutube.ru",
        "full:log.rutube.ru", "", "full:river-1.rutube.ru", "full:rutube.ru",
        "full:salam-spbsed-mfon-d163.rtbcdn.ru", "",
        "", "full:sentry-prod.gid.team", "full:static.rutubelist.ru",
        "", "domain:adriver.ru", "domain:strm.yandex.net", "domain:strm.yandex.ru",
    )

    private val directOn = listOf(
        "domain:adfox.ru", "domain:yads.tech", "domain:yandexadexchange.net", "full:yandex.ru",
        "full:www.yandex.ru", "full:an.yandex.ru", "full:yastatic.net", "full:avatars.mds.yandex.net",
        "full:report.appmetrica.yandex.net", "full:mc.yandex.ru", "full:mc.yandex.com", "full:strm.yandex.ru",
        "full:log.strm.yandex.ru", "", "", "domain:strm.yandex.net",
        "domain:strm.yandex.ru",
    )

    private fun selected(selector: String, host: String): Boolean =
        if (selector.startsWith("full:")) host == selector.substring(5)
        else host == selector.removePrefix("domain:") || host.endsWith(".${selector.removePrefix("domain:")}")

    @JvmStatic
    fun matches(host: String) =
        domains.any { selected(it, host.lowercase(Locale.ROOT).trimEnd(*charArrayOf())) }

    @JvmStatic
    fun direct(host: String, on: Boolean): Boolean? {
        val name = host.lowercase(Locale.ROOT).trimEnd(*charArrayOf())
        if (domains.none { selected(it, name) }) return null
        return !on || directOn.any { selected(it, name) }
    }

    @JvmStatic
    fun classicSource(external: Boolean, source: String): Boolean {
        if (!external) return true
        return try {
            val uri = URI(source)
            uri.scheme == "https" && uri.rawUserInfo == null && uri.port in listOf(-1, 443) &&
                ((uri.host?.lowercase(Locale.ROOT) ?: "") in listOf("", "", "", ""))
        } catch (_: Exception) { false }
    }

    @JvmStatic
    @JvmOverloads
    fun rules(on: Boolean, classic: Boolean = true): JSONArray = JSONArray().apply {
        // Without classic routing an enabled policy adds no rules.
        if (!on || classic) {
        // The narrower direct rule is placed ahead of the broad one, so a consumer taking the
        // first matching rule keeps those hosts direct; with the policy off a single rule sends
        // the whole list direct.
        if (on && directOn.isNotEmpty()) put(JSONObject()
            .put("type", "field").put("domain", JSONArray(directOn)).put("outboundTag", "direct"))
        put(JSONObject().put("type", "field").put("domain", JSONArray(domains))
            .put("outboundTag", if (on) "proxy" else "direct"))
        }
    }
}
