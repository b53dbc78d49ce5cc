/*
 * Builds a stable text key for a routing config, so that two configs compare equal when they
 * differ only in key order or in the ticket segment of a matching WebSocket path. fingerprint()
 * normalises a copy of the outbound and keeps four fields, and canonical() serialises the result
 * with sorted keys.
 */
package app.most.phone

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

object TubeRouting {
    @JvmStatic
    fun fingerprint(value: JSONObject?): String {
        // A null config yields the empty string.
        if (value == null) return ""
        // Round-tripping through a string gives a deep copy, so the ws.put below leaves the
        // caller's object unchanged.
        val outbound = value.optJSONObject("outbound")?.let { JSONObject(it.toString()) }
        outbound?.optJSONObject("streamSettings")?.optJSONObject("wsSettings")?.let { ws ->
            val path = ws.optString("path")
            outbound.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0)?.let { server ->
                val user = server.optJSONArray("users")?.optJSONObject(0)
                // Replace the ticket part of the path with a fixed placeholder
                if (outbound.optString("protocol") == "vless" &&
                    server.optString("address") == "tunnel.example" &&
                    !user?.optString("id").isNullOrEmpty() &&
                    outbound.optJSONObject("streamSettings")?.optString("network") == "ws" &&
                    Regex("/vpn/[a-z0-9-]+/y_[A-Za-z0-9_-]{102}").matches(path)
                ) ws.put("path", "${path.substringBeforeLast('/')}/y_<ticket>")
            }
        }
        // Only these four fields count; org.json drops a key whose value is null, so a missing
        // outbound or domains entry leaves no key.
        return canonical(
            JSONObject()
                .put("outbound", outbound)
                .put("domains", value.optJSONArray("domains"))
                .put("account", value.optString("account"))
                .put("device_id", value.optString("device_id"))
        )
    }

    /**
     * Recursively sorts object keys and keeps array order; {"b":1,"a":"x"} becomes
     * {"a":"x","b":1}.
     */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
        is JSONArray -> (0 until value.length())
            .joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        else -> value?.toString() ?: "null"
    }
}
