/*
 * Builds an Xray JSON configuration with a local SOCKS inbound without authentication, a copied
 * VLESS outbound tagged proxy, a freedom outbound tagged direct and, when a youtube object is
 * given, a second VLESS outbound tagged youtube. Routing rules are added in a fixed order: managed
 * direct rules, the caller's direct domains, RutubePolicy rules, the youtube domains, then a
 * catch-all to proxy. Xray applies the first rule that matches, so this order decides precedence.
 */
package app.most.phone

import org.json.JSONArray
import org.json.JSONObject

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object XrayConfig {
    @JvmStatic
    @JvmOverloads
    fun build(
        outbound: JSONObject,
        port: Int,
        domains: Set<String>,
        youtube: JSONObject? = null,
    ) = JSONObject().apply {
        // Any protocol other than VLESS throws IllegalArgumentException before any output is
        // built.
        require(outbound.optString("protocol") == "vless") { "Поддерживаются VLESS-подписки" }
        put("log", JSONObject().put("loglevel", "none"))
        put(
            "inbounds",
            JSONArray().put(
                JSONObject().apply {
                    put("listen", "127.0.0.1")
                    put("port", port)
                    put("protocol", "socks")
                    put("settings", JSONObject().put("auth", "noauth").put("udp", true))
                    put(
                        "sniffing",
                        JSONObject()
                            .put("enabled", true)
                            .put("routeOnly", youtube == null)
                            .put("destOverride", JSONArray(listOf("http", "tls", "quic"))),
                    )
                },
            ),
        )
        // Reparsing the text gives a separate object, so removing fields and adding the tag leave
        // the caller's outbound unchanged.
        val proxy = JSONObject(outbound.toString()).put("tag", "proxy")
        proxy.remove("proxySettings")
        proxy.optJSONObject("streamSettings")?.remove("sockopt")
        // The outbound's h2DirectRules become rules through ManagedDirect.rules; their ruleTag
        // keys are removed, and then the key itself is dropped from the outbound.
        val rules = ManagedDirect.rules(proxy.optJSONArray("h2DirectRules"))
        for (index in 0 until rules.length()) rules.getJSONObject(index).remove("ruleTag")
        proxy.remove("h2DirectRules")
        // Names that DirectDomains.protectedVideo accepts are left out. Each other name becomes a
        // domain entry, so example.org turns into domain:example.org, and an empty list adds no
        // rule.
        val directDomains = domains.filterNot(DirectDomains::protectedVideo)
        if (directDomains.isNotEmpty()) {
            rules.put(
                JSONObject()
                    .put("type", "field")
                    .put(
                        "domain",
                        JSONArray(directDomains.map { "domain:$it" }),
                    )
                    .put("outboundTag", "direct"),
            )
        }
        RutubePolicy.rules(
            on = youtube != null,
            classic = youtube?.optBoolean("classic_rutube", true) ?: true,
        ).let { rutube -> for (index in 0 until rutube.length()) rules.put(rutube.getJSONObject(index)) }
        val outbounds = JSONArray().put(proxy).put(
            JSONObject().put("tag", "direct").put("protocol", "freedom"),
        )
        if (youtube != null) {
            // getJSONObject and getJSONArray throw JSONException when youtube lacks outbound or
            // domains; the outbound is copied before being retagged.
            val reserved = JSONObject(youtube.getJSONObject("outbound").toString()).put("tag", "youtube")
            require(reserved.getString("protocol") == "vless")
            outbounds.put(reserved)
            rules.put(
                JSONObject()
                    .put("type", "field")
                    .put("domain", youtube.getJSONArray("domains"))
                    .put("outboundTag", "youtube"),
            )
        }
        // Placed last, this rule catches all remaining TCP and UDP traffic and sends it through
        // proxy.
        rules.put(
            JSONObject()
                .put("type", "field")
                .put("network", "tcp,udp")
                .put("outboundTag", "proxy"),
        )
        put("outbounds", outbounds)
        put(
            "routing",
            JSONObject().put("domainStrategy", "AsIs").put("rules", rules),
        )
    }
}
