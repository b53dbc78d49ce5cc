/*
 * Checks a JSON array of direct-routing rules, then answers whether the first rule that matches a
 * destination host, network and port sends it direct or through the proxy. rules rebuilds each
 * accepted row with only its known fields and throws at the first bad row. Its output therefore
 * has the shape decision reads: string ports, one selector array per rule and 'full:'-prefixed
 * domains.
 */
package app.most.phone

import java.net.InetAddress
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ManagedDirect {
    fun rules(value: JSONArray?): JSONArray {
        val output = JSONArray()
        val input = value ?: return output
        // A null array gives an empty result. Any failed require, missing field or bad number
        // throws, so the whole set is rejected rather than partly kept.
        require(input.length() <= 10000)
        for (index in 0 until input.length()) {
            val row = input.getJSONObject(index)
            require(
                row.optString("type") == "field" && row.optString("ruleTag") == "h2-direct-admin"
            )
            require(
                row.optString("outboundTag") in listOf("direct", "proxy")
            )
            require(
                row.optString("network") in listOf("tcp", "udp")
            )
            // The port is parsed here and written back with toString, so '0443' is stored as
            // '443'; this lets decision compare ports as strings.
            val port = row.getString("port").toInt()
            require(port in 1..65535)
            val key =
                if (row.has("domain")) "domain" else "ip"
            val selectors = row.getJSONArray(key)
            require(selectors.length() in 1..10000)
            for (itemIndex in 0 until selectors.length()) {
                val item = selectors.getString(itemIndex)
                if (key == "domain") {
                    // Each domain must be 'full:' followed by lowercase labels with at least one
                    // dot, for example 'full:example.com'.
                    require(
                        item.startsWith("full:") && Regex("[a-z0-9-]+(?:\\.[a-z0-9-]+)+").matches(
                            item.drop(5)
                        )
                    )
                } else {
                    // Only public address literals are accepted: a dotted IPv4 address or an IPv6
                    // one with a colon, so no name is looked up
                    val octet = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"
                    require(Regex("$octet(?:\\.$octet){3}|[0-9a-fA-F.]*:[0-9a-fA-F:.]*").matches(item))
                    // The regex lets only literals through, so this parses the address instead of
                    // resolving a name. Loopback, wildcard, link-local, site-local and multicast
                    // addresses are refused.
                    val address = InetAddress.getByName(item)
                    require(
                        !address.isLoopbackAddress && !address.isAnyLocalAddress && !address.isLinkLocalAddress && !address.isSiteLocalAddress && !address.isMulticastAddress
                    )
                }
            }
            // The selector array is copied through its JSON text, so the output does not share it
            // with the input.
            output.put(
                JSONObject()
                    .put("type", "field")
                    .put("ruleTag", "h2-direct-admin")
                    .put(key, JSONArray(selectors.toString()))
                    .put("network", row.getString("network"))
                    .put("port", port.toString())
                    .put("outboundTag", row.getString("outboundTag"))
            )
        }
        return output
    }

    fun decision(rows: JSONArray?, host: String, network: String, port: Int): Boolean? {
        val value = rows ?: return null
        // Case and trailing dots are dropped, so 'Example.COM.' becomes 'example.com'.
        val destination =
            host.lowercase(Locale.ROOT).trimEnd('.')
        for (index in 0 until value.length()) {
            val rule = value.getJSONObject(index)
            // Rules are scanned in order and the first exact match wins: true means direct, false
            // means proxy, and null means no rule matched.
            if (rule.getString("network") != network || rule.getString("port") != port.toString()) continue
            val selectors =
                rule.optJSONArray("domain") ?: rule.getJSONArray("ip")
            for (selectorIndex in 0 until selectors.length()) {
                val selector =
                    selectors.getString(selectorIndex).removePrefix("full:")
                // IPv6 literals may be written differently, so they are compared as addresses
                val exact =
                    selector == destination || (destination.contains(':') && selector.contains(
                        ':'
                    ) && runCatching {
                        // A literal that fails to parse counts as no match; '::1' and
                        // '0:0:0:0:0:0:0:1' compare equal here.
                        InetAddress.getByName(
                            selector
                        ) == InetAddress.getByName(destination)
                    }
                        .getOrDefault(false))
                if (exact) return rule.getString("outboundTag") == "direct"
            }
        }
        return null
    }
}
