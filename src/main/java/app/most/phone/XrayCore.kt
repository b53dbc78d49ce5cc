/*
 * Connects the app to the LibXray native core. It turns subscription text into a list of VLESS
 * outbounds, wraps every core call in a versioned JSON request, and starts and stops the proxy
 * inside a VpnService. `start` saves the service so the dialer callback can protect sockets, and
 * sets the core's DNS. It then picks a loopback port and runs the config from XrayConfig. `stop`,
 * or a failed start, resets DNS and clears the saved service.
 */
package app.most.phone

import android.net.VpnService
import go.Seq
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.jvm.JvmStatic
import libXray.DialerController
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object XrayCore {
    /**
     * Read by the dialer callback, which may run outside the synchronized methods, so writes must
     * be visible across threads.
     */
    @Volatile private var activeVpn: VpnService? = null
    /**
     * Only read and written inside the synchronized `start`, so the controllers are registered
     * once per process.
     */
    private var initialized = false

    /**
     * The response must have `success` set to true, otherwise this throws IOException. It returns
     * `data`, or an empty object when `data` is absent.
     */
    fun invoke(method: String, payload: JSONObject = JSONObject()): JSONObject =
        JSONObject(LibXray.invoke(JSONObject().put("apiVersion", 3).put("method", method).put("payload", payload).toString()))
            .also { if (!it.optBoolean("success")) throw IOException("Не удалось обработать VLESS-профиль") }.optJSONObject("data") ?: JSONObject()

    @JvmStatic fun parse(text: String): JSONObject {
        val trimmed = text.trimStart()
        // Leading whitespace is ignored only for this check. Any text not starting with a brace or
        // bracket goes to the core as share links.
        return if (trimmed.startsWith("{") || trimmed.startsWith("[")) parseJson(text)
        else invoke("convertShareLinksToXrayJson", JSONObject().put("text", text))
    }

    private fun parseJson(text: String): JSONObject {
        // The tokener must read exactly one value. Trailing non-whitespace, such as `{} x`, makes
        // `nextClean` return a non-zero char and the input is rejected. Every parse error becomes
        // the same IOException.
        val root = try { JSONTokener(text).let { tokener -> tokener.nextValue().also { if (tokener.nextClean() != 0.toChar()) throw IOException() } } } catch (_: Exception) { throw IOException("Некорректная JSON-подписка") }
        // Each array element must be an object. A single top-level value must also be an object.
        val configs = if (root is JSONArray) (0 until root.length()).map { root.optJSONObject(it) ?: throw IOException("Некорректный профиль в JSON-подписке") } else listOf(root as? JSONObject ?: throw IOException("Некорректная JSON-подписка"))
        val proxies = JSONArray()
        configs.forEach { config ->
            val outbounds = when {
                // A config with an `outbounds` key must hold an array there. A config with only
                // `protocol` counts as one bare outbound. Configs with neither are skipped.
                config.has("outbounds") -> config.optJSONArray("outbounds") ?: throw IOException("Некорректный список серверов в JSON-подписке")
                config.has("protocol") -> JSONArray().put(config)
                else -> return@forEach
            }
            val vless = (0 until outbounds.length()).mapNotNull(outbounds::optJSONObject).filter { it.optString("protocol") == "vless" }
            // Full configs in a list contribute only their selected outbound
            val final = if (root is JSONArray && config.has("outbounds") && vless.isNotEmpty()) {
                // The choice runs in this order: the tag named by `routing.final`, then tag
                // `proxy`, then the first VLESS entry. With tags `a` and `proxy` and no final tag,
                // `proxy` wins.
                val finalTag = config.optJSONObject("routing")?.optString("final").orEmpty()
                listOf(
                    vless.firstOrNull { finalTag.isNotEmpty() && it.optString("tag") == finalTag }
                        ?: vless.firstOrNull { it.optString("tag") == "proxy" } ?: vless.first()
                )
            } else vless
            val label = listOf("remarks", "name", "tag").mapNotNull { key -> config.opt(key) as? String }.firstOrNull(String::isNotBlank).orEmpty()
            // The copy keeps the renaming from changing the source config. The label replaces the
            // tag only when this config gives exactly one outbound. The check runs after each add,
            // so the 501st server throws.
            final.forEach { outbound -> proxies.put(JSONObject(outbound.toString()).apply { if (label.isNotEmpty() && final.size == 1) put("tag", label) }); if (proxies.length() > 500) throw IOException("В подписке больше 500 серверов") }
        }
        if (proxies.length() == 0) throw IOException("В JSON-подписке нет VLESS-серверов")
        return JSONObject().put("outbounds", proxies)
    }

    @Synchronized fun start(vpn: VpnService, outbound: JSONObject, domains: Set<String>, youtube: JSONObject? = null): Int {
        Seq.setContext(vpn.applicationContext)
        activeVpn = vpn
        // Returns false when no service is active, so sockets stay unprotected.
        val controller = DialerController { socket -> activeVpn?.protect(socket.toInt()) == true }
        if (!initialized) {
            LibXray.registerDialerController(controller)
            LibXray.registerListenerController(controller)
            initialized = true
        }
        LibXray.setDNS(controller, "1.1.1.1:53")
        // Picks a free local port for the proxy inbound
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        try {
            invoke("runXray", JSONObject().put("xrayJson", XrayConfig.build(outbound, port, domains, youtube).toString()))
            return port
        } catch (error: Exception) {
            LibXray.resetDNS()
            activeVpn = null
            throw error
        }
    }

    @Synchronized fun stop() {
        // DNS and the service reference are reset even when `stopXray` throws.
        try { invoke("stopXray") } finally { LibXray.resetDNS(); activeVpn = null }
    }
}
