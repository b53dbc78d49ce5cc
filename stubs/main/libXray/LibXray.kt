// Stand-in for libXray (a Go library of the Xray proxy engine that no registry serves), with the
// members XrayCore calls. convertShareLinksToXrayJson parses vless:// share links for real;
// runXray checks the config and holds the SOCKS inbound it names, but is no proxy engine: it
// answers every SOCKS5 greeting with "no acceptable method".
package libXray

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object LibXray {
    private var dialer: DialerController? = null
    private var listener: DialerController? = null
    private var dns: String? = null
    private var inbound: ServerSocket? = null
    /** The config runXray is holding, null when stopped. */
    @Volatile var running: JSONObject? = null
        private set

    /**
     * The controller is stored but never called: libXray's engine passes each outgoing socket to
     * protectFd, while this stub opens no outgoing sockets.
     */
    @JvmStatic fun registerDialerController(controller: DialerController) { dialer = controller }

    @JvmStatic fun registerListenerController(controller: DialerController) { listener = controller }

    @JvmStatic fun setDNS(controller: DialerController, server: String) { dns = server }

    @JvmStatic fun resetDNS() { dns = null }

    /** Takes {"apiVersion":3,"method":M,"payload":P}; answers {"success":bool,"data":{…}}. */
    @JvmStatic @Synchronized fun invoke(request: String): String = try {
        val call = JSONObject(request)
        val payload = call.optJSONObject("payload") ?: JSONObject()
        val data = when (call.getString("method")) {
            "convertShareLinksToXrayJson" -> convert(payload.getString("text"))
            "runXray" -> run(JSONObject(payload.getString("xrayJson")))
            "stopXray" -> stop()
            else -> throw IOException("unknown method")
        }
        JSONObject().put("success", true).put("data", data).toString()
    } catch (error: Exception) {
        JSONObject().put("success", false).put("error", error.message ?: error.toString()).toString()
    }

    private fun convert(text: String): JSONObject {
        val outbounds = JSONArray()
        for (line in text.lines().map(String::trim).filter(String::isNotEmpty)) {
            // Lines in any other scheme are dropped without error, whereas libXray also converts
            // links of other protocols such as vmess and trojan.
            if (line.startsWith("vless://")) outbounds.put(vless(URI(line)))
        }
        if (outbounds.length() == 0) throw IOException("no share links")
        return JSONObject().put("outbounds", outbounds)
    }

    private fun vless(uri: URI): JSONObject {
        val id = uri.rawUserInfo?.let(::decode) ?: throw IOException("no user id")
        val host = uri.host?.removeSurrounding("[", "]") ?: throw IOException("no host")
        if (uri.port !in 1..65535) throw IOException("no port")
        val query = uri.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val network = query["type"] ?: "tcp"
        val security = query["security"] ?: "none"
        val stream = JSONObject().put("network", network).put("security", security)
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", query["sni"] ?: host)
                .apply { query["fp"]?.let { put("fingerprint", it) } }
                .apply { query["alpn"]?.let { put("alpn", JSONArray(it.split(','))) } })
            "reality" -> stream.put("realitySettings", JSONObject().put("serverName", query["sni"] ?: host)
                .put("fingerprint", query["fp"] ?: "chrome").put("publicKey", query["pbk"].orEmpty())
                .put("shortId", query["sid"].orEmpty()).put("spiderX", query["spx"].orEmpty()))
        }
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", query["path"] ?: "/")
                .put("headers", JSONObject().put("Host", query["host"] ?: host)))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", query["serviceName"].orEmpty()))
        }
        val user = JSONObject().put("id", id).put("encryption", query["encryption"] ?: "none")
        query["flow"]?.takeIf(String::isNotEmpty)?.let { user.put("flow", it) }
        return JSONObject().put("protocol", "vless")
            .apply { uri.rawFragment?.let(::decode)?.takeIf(String::isNotEmpty)?.let { put("tag", it) } }
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", host).put("port", uri.port).put("users", JSONArray().put(user)))))
            .put("streamSettings", stream)
    }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")

    private fun run(config: JSONObject): JSONObject {
        stop()
        val socks = (0 until config.getJSONArray("inbounds").length())
            .map { config.getJSONArray("inbounds").getJSONObject(it) }
            .firstOrNull { it.optString("protocol") == "socks" } ?: throw IOException("no socks inbound")
        val outbounds = config.getJSONArray("outbounds")
        // Xray itself accepts outbounds under any tag and configs without a SOCKS inbound; this
        // stub rejects a config lacking either one.
        if ((0 until outbounds.length()).none { outbounds.getJSONObject(it).optString("tag") == "proxy" }) {
            throw IOException("no proxy outbound")
        }
        val server = ServerSocket(socks.getInt("port"), 50, InetAddress.getByName(socks.getString("listen")))
        inbound = server
        running = config
        Thread {
            while (!server.isClosed) try {
                server.accept().use { it.getOutputStream().write(byteArrayOf(5, 0xff.toByte())) }
            } catch (_: IOException) { }
        }.apply { isDaemon = true }.start()
        return JSONObject()
    }

    private fun stop(): JSONObject {
        inbound?.close()
        inbound = null
        running = null
        return JSONObject()
    }
}
