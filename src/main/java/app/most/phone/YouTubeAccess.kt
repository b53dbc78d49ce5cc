/*
 * Holds YouTube routing settings for each active subscription. It stores them as JSON in
 * PairingStore under a key built from the subscription id. `configuration` returns them only when
 * they are enabled, have an outbound and belong to the current account, and it adds routing
 * domains and the Rutube flag. `request` and `sendRequest` query the portal. `save` writes results
 * back and ignores older revisions. `matches` checks hostnames against the same domain lists.
 */
package app.most.phone

import android.content.Context
import android.os.Build
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

object YouTubeAccess {
    /**
     * These entries match the name itself and any subdomain.
     */
    private val domains = listOf(
        "youtube.com", "youtu.be", "youtube-nocookie.com", "youtubei.googleapis.com",
        "youtube.googleapis.com", "googlevideo.com", "ytimg.com", "ggpht.com",
        "rutube.ru", "rtbcdn.ru", "rutubelist.ru", "uma.media",
        "adfox.ru", "gpm-ssp.ru", "yads.tech", "yandexadexchange.net", "adriver.ru"
    )
    /**
     * These entries match only the exact hostname.
     */
    private val exact = listOf(
        "yt3.googleusercontent.com", "googleads.g.doubleclick.net",
        "static.doubleclick.net", "adsdk.yandex.ru", "an.yandex.ru"
    )

    /**
     * With no active subscription the key is `youtube:` with an empty id.
     */
    @JvmStatic fun key(context: Context) = "youtube:${Subscriptions.active(context)?.optString("id").orEmpty()}"
    @JvmStatic fun account(context: Context) =
        if (Subscriptions.external(context)) TunnelAccount.ownerSubscription(context).ifEmpty { TunnelAccount.subscription(context) }
        else TunnelAccount.subscription(context)

    /**
     * A missing or unparsable value gives an empty object, which `configuration` treats as
     * disabled.
     */
    @JvmStatic fun saved(context: Context) =
        runCatching { JSONObject(PairingStore.loadValue(context, key(context))) }.getOrDefault(JSONObject())

    @JvmStatic fun configuration(context: Context): JSONObject? {
        val saved = saved(context)
        // An account mismatch returns null, so settings saved under another account are never
        // applied.
        if (saved.optBoolean("enabled").not() || saved.has("outbound").not() ||
            saved.optString("account") != account(context)
        ) return null
        saved.put(
            "classic_rutube",
            RutubePolicy.classicSource(
                Subscriptions.external(context),
                Subscriptions.active(context)?.optString("source").orEmpty()
            )
        )
        // The prefixes follow Xray routing rule syntax: `domain:` for suffix matches, `full:` for
        // exact names.
        saved.put("domains", JSONArray(domains.map { "domain:$it" } + exact.map { "full:$it" }))
        return saved
    }

    @JvmStatic fun sendRequest(context: Context, text: String): JSONObject =
        TunnelAccount.portal(context, "tube-request", JSONObject().put("external", Subscriptions.external(context)).put("text", text).also { if (Subscriptions.external(context)) Subscriptions.active(context)?.let { subscription -> it.put("provider", DeviceGroups.provider(subscription)) } }, account(context))

    @JvmStatic fun request(context: Context, enabled: Boolean?): JSONObject =
        TunnelAccount.portal(context, if (enabled == null) "youtube-status" else "youtube-set",
            JSONObject().put("external", Subscriptions.external(context)).put("model", Build.MODEL).put("billing_version", 2).put("current_enabled", configuration(context) != null).apply {
                if (Subscriptions.external(context)) Subscriptions.active(context)?.let { put("provider", DeviceGroups.provider(it)) }
                enabled?.let { put("enabled", it) }
            }, account(context))

    @JvmStatic fun save(context: Context, result: JSONObject, changed: Boolean) {
        // A response with an equal revision is still accepted. Only a strictly lower one is
        // dropped.
        if (result.optLong("tube_revision") < saved(context).optLong("tube_revision")) return
        // For example, if `enabled` is true, `available` is absent, and neither `changed` nor
        // `tube_controlled` is set, a setting that was off stays off.
        val enabled = result.optBoolean("enabled") && result.optBoolean("available", true) &&
            (changed || result.optBoolean("tube_controlled") || saved(context).optBoolean("enabled"))
        PairingStore.saveValue(context, key(context), JSONObject(result.toString()).put("enabled", enabled).put("account", account(context)).toString())
    }

    @JvmStatic fun routing(value: JSONObject) = TubeRouting.fingerprint(value)
    @JvmStatic fun matches(host: String): Boolean {
        val name = host.lowercase().trimEnd('.')
        return name in exact || domains.any { name == it || name.endsWith(".$it") }
    }
}
