/*
 * Converts xray VLESS outbounds between a relay form, which has address relay.example, port 443
 * and a WS path of /vpn/<node>/<token>, and a direct form that points at the paired node's https
 * URL with a pinned certificate. catalogue passes every qualifying server of an approved document
 * through direct. direct and gateway each check the whole expected shape and return null on any
 * mismatch or thrown exception. gateway rebuilds the relay form from a direct outbound that
 * matches the same pairing.
 */
package app.most.phone

import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

object NativeRoute {
    // Replaces each server's gateway outbound with a direct one when its pairing code matches.
    @JvmStatic
    fun catalogue(document: JSONObject): JSONObject {
        // Only documents whose state is approved and that have a servers array are changed. Any
        // other document is returned as the same object.
        if (document.optString("state") != "approved") return document
        val servers = document.optJSONArray("servers") ?: return document
        // The document is deep-copied through a toString round trip, but only when the first
        // server is replaced. Later replacements go into that same copy at the same index, so the
        // input document is never modified.
        var sanitized: JSONObject? = null
        for (index in 0 until servers.length()) {
            val server = servers.optJSONObject(index) ?: continue
            // If a pairing code fails to parse, that server is skipped and the method does not
            // fail.
            val pairing = runCatching { Pairing(server.getString("code")) }.getOrNull() ?: continue
            if (server.optString("node") != pairing.node) continue
            val device = document.optString("device_id")
            // An empty device_id turns off the device check. Otherwise the ID must equal the
            // pairing's device.
            if (device.isNotEmpty() && device != pairing.device) continue
            val outbound = server.optJSONObject("xray") ?: continue
            val directOutbound = direct(outbound, pairing) ?: continue
            (sanitized ?: JSONObject(document.toString()).also { sanitized = it })
                .getJSONArray("servers")
                .getJSONObject(index)
                .put("xray", directOutbound)
        }
        // If no server qualified, the original instance is returned.
        return sanitized ?: document
    }

    // Turns a gateway outbound into one that connects straight to the paired node with a pinned certificate.
    @JvmStatic
    fun direct(outbound: JSONObject, pairing: Pairing): JSONObject? =
        runCatching {
            // This return null leaves direct itself, not only the runCatching block.
            if (outbound.optString("protocol") != "vless") return null
            val stream = outbound.getJSONObject("streamSettings")
            val path = stream.getJSONObject("wsSettings").getString("path")
            val prefix = "/vpn/${pairing.node}/"
            // The part after /vpn/<node>/ must be a non-empty token of letters, digits, "_" and
            // "-". For example, "/vpn/n1/abc_9" gives "abc_9", which later becomes
            // "/tunnel/vless/abc_9".
            if (
                stream.optString("network") != "ws" ||
                stream.optString("security") != "tls" ||
                !path.startsWith(prefix) ||
                !path.removePrefix(prefix).matches(Regex("[A-Za-z0-9_-]+"))
            ) return null
            val vnext = outbound.getJSONObject("settings").getJSONArray("vnext")
            if (
                vnext.length() != 1 ||
                vnext.getJSONObject(0).optString("address") != "relay.example" ||
                vnext.getJSONObject(0).optInt("port") != 443
            ) return null
            // The pairing URL must be plain https with a host and no user info, query or fragment,
            // and its path must be empty or "/". The pin must be 64 lowercase hex characters.
            val uri = URI(pairing.url)
            // Brackets are stripped from an IPv6 host so it can be used as the address. They are
            // added back for serverName.
            val host = uri.host?.removeSurrounding("[", "]")
            if (
                uri.scheme != "https" ||
                host.isNullOrEmpty() ||
                uri.userInfo != null ||
                uri.path !in listOf("", null, "/") ||
                uri.query != null ||
                uri.fragment != null ||
                !pairing.pin.matches(Regex("[a-f0-9]{64}"))
            ) return null
            JSONObject(outbound.toString()).apply {
                val endpoint = getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
                endpoint.put("address", host)
                // A URI with no explicit port reports -1, which is mapped to 443.
                endpoint.put("port", if (uri.port == -1) 443 else uri.port)
                val directStream = getJSONObject("streamSettings")
                // tlsSettings is replaced as a whole. Certificate checking then rests on the pin
                // alone, because system roots are disabled and insecure mode is off.
                directStream.put(
                    "tlsSettings",
                    JSONObject()
                        .put("serverName", if (host.contains(':')) "[$host]" else host)
                        .put("allowInsecure", false)
                        .put("disableSystemRoot", true)
                        .put("pinnedPeerCertSha256", pairing.pin)
                )
                directStream.put(
                    "wsSettings",
                    JSONObject()
                        .put("path", "/tunnel/vless/${path.removePrefix(prefix)}")
                        .put("headers", JSONObject().put("Host", uri.rawAuthority))
                )
            }
        }.getOrNull()

    // Turns a direct outbound back into one routed through the gateway.
    @JvmStatic
    fun gateway(outbound: JSONObject, pairing: Pairing): JSONObject? =
        runCatching {
            // The node must be a lowercase token of 1 to 64 characters, because it is written into
            // the relay path.
            if (outbound.optString("protocol") != "vless" || !pairing.node.matches(Regex("[a-z0-9_-]{1,64}"))) return null
            val stream = outbound.getJSONObject("streamSettings")
            val tls = stream.getJSONObject("tlsSettings")
            val path = stream.getJSONObject("wsSettings").getString("path")
            if (
                stream.optString("network") != "ws" ||
                stream.optString("security") != "tls" ||
                tls.optBoolean("allowInsecure") ||
                !path.matches(Regex("/tunnel/vless/[A-Za-z0-9_-]{16,256}")) ||
                tls.optString("pinnedPeerCertSha256") != pairing.pin
            ) return null
            val vnext = outbound.getJSONObject("settings").getJSONArray("vnext")
            val endpointUri = URI(pairing.url)
            val endpointHost = endpointUri.host?.removeSurrounding("[", "]")
            if (
                endpointUri.scheme != "https" ||
                endpointHost.isNullOrEmpty() ||
                endpointUri.userInfo != null ||
                endpointUri.path !in listOf("", null, "/") ||
                endpointUri.query != null ||
                endpointUri.fragment != null ||
                !pairing.pin.matches(Regex("[a-f0-9]{64}")) ||
                vnext.length() != 1
            ) return null
            val endpoint = vnext.getJSONObject(0)
            val endpointPort = if (endpointUri.port == -1) 443 else endpointUri.port
            // The endpoint must equal the host and port derived from the pairing URL, so an
            // outbound is reverted only with the pairing that produced it.
            if (
                endpoint.optString("address") != endpointHost ||
                endpoint.optInt("port") != endpointPort
            ) return null
            JSONObject(outbound.toString()).apply {
                getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
                    .put("address", "relay.example")
                    .put("port", 443)
                // The relay tlsSettings are rebuilt without a pin, and the path is rebuilt as
                // /vpn/<node>/<token>.
                getJSONObject("streamSettings")
                    .put("tlsSettings", JSONObject().put("serverName", "relay.example").put("allowInsecure", false))
                    .put(
                        "wsSettings",
                        JSONObject()
                            .put("path", "/vpn/${pairing.node}/${path.removePrefix("/tunnel/vless/")}")
                            .put("headers", JSONObject().put("Host", "relay.example"))
                    )
            }
        }.getOrNull()
}
