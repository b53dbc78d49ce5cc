/*
 * Parses the text of a pairing QR code into a node id and a token and, for version 2, also a
 * 64-hex-digit pin and up to four HTTPS endpoints. The init block reads the query into a map,
 * checks node and token, then branches on the version field, and validEndpoint vets each endpoint.
 * Any failure is rethrown as one IllegalArgumentException with a user-facing message, so an
 * instance exists only when every check passed.
 */
package app.most.phone

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Collections

class HostQr(raw: String?) {
    @JvmField
    val node: String?
    @JvmField
    val token: String?
    @JvmField
    var url: String
    @JvmField
    val pin: String?
    @JvmField
    val urls: List<String>
    @JvmField
    var code: String

    init {
        try {
            // Null input or input longer than 1536 characters is rejected before parsing; the
            // catch below turns this into the user message.
            if (raw == null || raw.length > 1536) throw IllegalArgumentException()
            val text = raw.trim { it <= ' ' }
            val uri = URI(text)
            // Only the expected scheme and host are accepted, with no user info, fragment or
            // explicit port.
            if ("most" != uri.scheme || "route" != uri.host || uri.userInfo != null || uri.fragment != null || uri.port != -1) throw IllegalArgumentException()
            val values = HashMap<String?, String?>()
            // A URI with no query has a null rawQuery, and the resulting exception lands in the
            // catch below; values are percent-decoded, so '+' becomes a space.
            for (part in uri.rawQuery.split("&".toRegex()).dropLastWhile { it.isEmpty() }) {
                val item = part.split("=".toRegex(), limit = 2)
                // Every key must appear exactly once
                if (item.size != 2 || values.put(
                        item[0], URLDecoder.decode(item[1], StandardCharsets.UTF_8.name())
                    ) != null
                ) throw IllegalArgumentException()
            }
            node = values["node"]
            token = values["token"]
            // code keeps the whole trimmed text, not the decoded values.
            code = raw.trim { it <= ' ' }
            if (node == null || !Regex("pc-[a-f0-9]{32}").matches(
                    node
                )
            ) throw IllegalArgumentException()
            if (token == null || !Regex("[A-Za-z0-9_-]{32}").matches(
                    token
                )
            ) throw IllegalArgumentException()
            val endpoints: MutableList<String> = ArrayList()
            // Version 1 carries only node and token; version 2 adds url, pin and alternate endpoints
            if (("1" == values["v"]) && (values.size == 3)) {
                url = ""
                pin = ""
            } else if (!(("2" == values["v"]) && (values.size == 6))) {
                throw IllegalArgumentException()
            } else {
                url = values["url"] ?: throw IllegalArgumentException()
                pin = values["pin"]
                if ((pin == null) || !Regex("[a-f0-9]{64}").matches(
                        pin
                    )
                ) throw IllegalArgumentException()
                endpoints.add(validEndpoint(url))
                val alternate = values["alt"] ?: throw IllegalArgumentException()
                if (alternate.isNotEmpty()) {
                    for (endpoint in alternate.split("\\|".toRegex())) {
                        endpoints.add(validEndpoint(endpoint))
                    }
                }
                // This allows url plus at most three alternates; an empty alt leaves only url.
                if (endpoints.size > 4) throw IllegalArgumentException()
            }
            // In version 1 this list is empty.
            urls = Collections.unmodifiableList(endpoints)
        } catch (e: Exception) {
            throw IllegalArgumentException("Это не QR личного сервера H2·VPN. Обновите QR на компьютере.")
        }
    }

    private fun validEndpoint(raw: String): String {
        val uri = URI(raw)
        if (!("https" == uri.scheme) || uri.host == null || uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null || !uri.path.isEmpty() || uri.port == 0 || uri.port > 65535 || uri.port < -1) throw IllegalArgumentException()
        return raw
    }
}
