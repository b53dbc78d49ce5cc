package app.most.phone

import java.net.URI
import java.util.Base64
import org.json.JSONObject

/**
 * A route to one node, parsed from a server's `code`: base64url (no padding) of a JSON object
 * {node, device, url, pin, endpoints[], pins{endpoint: pin}?, secret (base64url, 32 bytes), token?}.
 * Invalid input throws IllegalArgumentException.
 */
class Pairing(code: String) {
    val node: String
    val device: String
    val url: String
    /** SHA-256 of the leaf certificate's DER, 64 lowercase hex characters. */
    val pin: String
    val endpoints: List<String>
    val endpointPins: Map<String, String>
    val secret: ByteArray
    @Volatile var accessToken: String

    init {
        val json = JSONObject(String(Base64.getUrlDecoder().decode(code), Charsets.UTF_8))
        node = json.getString("node")
        device = json.getString("device")
        url = json.getString("url")
        pin = json.getString("pin")
        require(node.matches(Regex("[a-z0-9_-]{1,64}")) && device.isNotEmpty()) { "node" }
        require(https(url) && URI(url).path.isNullOrEmpty()) { "url" }
        require(pin.matches(PIN)) { "pin" }
        val list = json.getJSONArray("endpoints")
        endpoints = (0 until list.length()).map { list.getString(it).trimEnd('/') }
        require(endpoints.isNotEmpty() && endpoints.all(::https)) { "endpoints" }
        val pins = json.optJSONObject("pins") ?: JSONObject()
        endpointPins = endpoints.associateWith { pins.optString(it, pin) }
        require(endpointPins.values.all { it.matches(PIN) }) { "pins" }
        secret = Base64.getUrlDecoder().decode(json.getString("secret"))
        require(secret.size == 32) { "secret" }
        accessToken = json.optString("token")
    }

    private companion object {
        val PIN = Regex("[a-f0-9]{64}")

        fun https(value: String) = runCatching {
            URI(value).let { it.scheme == "https" && !it.host.isNullOrEmpty() && it.userInfo == null && it.query == null }
        }.getOrDefault(false)
    }
}
