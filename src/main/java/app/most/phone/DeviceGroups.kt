/*
 * Builds the device JSON for stored subscriptions and sorts returned devices into display groups.
 * context walks the subscriptions with the active one first, joins each with its stored pairing,
 * and keeps one entry per device id that belongs to the portal account. groups splits device rows
 * into an H2 section and one section per external provider, while tubeLabel and provider format
 * single values.
 */
package app.most.phone

import android.content.Context
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

object DeviceGroups {
    @JvmStatic fun provider(entry: JSONObject): JSONObject {
        val fallback = "Сторонняя подписка"
        // A missing name takes the fallback through optString; after whitespace runs collapse and
        // the length is capped at 64, an empty name or one containing a URL scheme separator also
        // falls back.
        val name = entry.optString("name", fallback).trim().replace(Regex("\\s+"), " ").take(64)
        return JSONObject().put("id", entry.optString("id"))
            .put("name", if (name.isEmpty() || name.contains("://")) fallback else name)
    }
    @JvmStatic fun context(context: Context): JSONObject {
        val activeSubscription = Subscriptions.active(context)
        val portalAccount = TunnelAccount.portalSubscription(context)
        val groups = linkedSetOf<String>(); val values = JSONArray()
        // sortedBy puts false before true and keeps order otherwise, so the active subscription
        // comes first and wins any device id duplicates.
        for (entry in Subscriptions.list(context).sortedBy { activeSubscription?.optString("id") != it.optString("id") }) {
            // An absent or unparsable pairing becomes an empty object.
            val pairing = runCatching { JSONObject(PairingStore.loadValue(context, "youtube:" + entry.optString("id"))) }.getOrDefault(JSONObject())
            var deviceId = pairing.optString("device_id")
            if (entry.optString("id") == activeSubscription?.optString("id") && entry.optString("kind") != "vless") TunnelAccount.cached(context).optString("device_id").takeIf(String::isNotEmpty)?.let { deviceId = it }
            val account = if (entry.optString("kind") == "vless") TunnelAccount.ownerSubscription(context) else entry.optString("source")
            // Skips empty ids, the text "null", repeated ids and accounts other than the portal
            // one.
            if (deviceId.isEmpty() || deviceId == "null" || deviceId in groups || account != portalAccount) continue
            groups += deviceId
            // Tube counts as enabled only when the pairing was made for this same account.
            values.put(JSONObject().put("device_id", deviceId).put("tube_enabled", pairing.optBoolean("enabled") && pairing.optString("account") == account).also {
                if (entry.optString("kind") == "vless") it.put("provider", provider(entry))
            })
        }
        return JSONObject().put("device_context", values)
    }
    @JvmStatic fun groups(devices: List<JSONObject>, access: JSONObject?): List<Group> {
        // Seeding h2 keeps that group first and present even with no devices.
        val sections = linkedMapOf<String, MutableList<JSONObject>>("h2" to mutableListOf())
        val titles = linkedMapOf("h2" to "H2")
        for (device in devices) {
            if (device.optString("state") == "deleted") continue; val provider = device.optJSONObject("provider")
            // Without a provider object, only kind youtube counts as external, and such rows land
            // under the key external:external.
            val external = provider?.optBoolean("external") ?: (device.optString("kind") == "youtube")
            val key = if (external) "external:${provider?.optString("id") ?: "external"}" else "h2"
            titles[key] = if (external) provider?.optString("name", "Сторонняя подписка") ?: "Сторонняя подписка" else "H2"
            sections.getOrPut(key) { mutableListOf() }.add(device)
        }
        return sections.map { (key, list) ->
            val suffix = if (key == "h2" && access?.has("maximum") == true && !access.isNull("maximum")) "/${access.optInt("maximum")}" else ""
            Group(if (key == "h2") "${titles[key]} — ${list.size}$suffix" else titles[key].orEmpty(), list, key != "h2")
        }
    }
    @JvmStatic fun tubeLabel(row: JSONObject): String = when {
        !row.has("tube_enabled") || row.isNull("tube_enabled") -> "Tube —"
        // Blocked rows show OFF even when tube is enabled.
        row.optBoolean("tube_enabled") && row.optString("state") != "blocked" -> if (row.optJSONObject("provider")?.optBoolean("external") == true || row.optString("kind") == "youtube") "Tube ON (1 ₽/10 ГБ)" else "Tube ON (бесплатно)"
        else -> "Tube OFF"
    }
    data class Group(val title: String, val devices: List<JSONObject>, val external: Boolean = false)
}
