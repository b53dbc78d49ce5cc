/*
 * Turns a pasted subscription string into a stored subscription JSON object. A native tunnel link
 * becomes an "h2" entry at once. An HTTPS address is downloaded with a size cap and device
 * headers, while a VLESS link or JSON text is used as given. Other content is base64-decoded,
 * parsed by XrayCore into outbounds, and each vless outbound becomes a server with an id derived
 * from its settings. Passing the previous object keeps its name and favorite routes, and keeps its
 * selected server when that id still exists.
 */
package app.most.phone

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object SubscriptionImport {
    /**
     * Cap of 2,097,152 bytes, checked both while downloading and on the final decoded text.
     */
    const val MAX_BYTES = 2 * 1024 * 1024

    /**
     * One shared client: the whole call is limited to 25 seconds, and redirects that switch
     * between HTTP and HTTPS are not followed.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .connectTimeout(8, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    @JvmStatic
    fun downloadClient(): OkHttpClient = http

    @JvmStatic
    @Throws(Exception::class)
    fun load(context: Context, raw: String, old: JSONObject? = null): JSONObject {
        val source = raw.trim()
        // When a previous object is given, a copy of it is returned unchanged; otherwise a new h2
        // entry is built whose id comes from the link.
        if (TunnelAccount.nativeLink(source)) return if (old != null) JSONObject(old.toString()) else JSONObject()
            .put("id", Subscriptions.id(source))
            .put("kind", "h2")
            .put("source", source)
            .put("name", "H2·VPN")

        val (content, title) = if (source.startsWith("https://")) {
            val uri = URI(source)
            // Rejects addresses without a host or with credentials embedded before the host.
            if (uri.host.isNullOrBlank() || uri.rawUserInfo != null) throw IllegalArgumentException("Проверьте ссылку подписки")
            // The device value is combined with the host before Subscriptions.id, so each host
            // receives a different header value.
            val hwid = Subscriptions.id(TunnelAccount.hwid(context) + ":" + uri.host)
            downloadClient().newCall(Request.Builder()
                .url(source)
                .header("User-Agent", "H2/2.4.1")
                .header("X-HWID", hwid)
                .header("X-Device-ID", hwid)
                .build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Подписка недоступна: ${response.code}")
                val stream = response.body?.byteStream() ?: throw IOException("Пустая подписка")
                val receivedBytes = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    // Checked before writing, so the buffer never exceeds the cap: holding
                    // 2,090,000 bytes and reading 8192 more throws.
                    if (receivedBytes.size() + count > MAX_BYTES) throw IOException("Подписка слишком большая")
                    receivedBytes.write(buffer, 0, count)
                }
                // The title comes from the profile-title header, decoded and cut to 80 characters,
                // or falls back to the host.
                String(receivedBytes.toByteArray(), Charsets.UTF_8).trim() to
                    (response.header("profile-title")?.let { it.decodeTitle().take(80) } ?: uri.host)
            }
        } else if (source.startsWith("vless://") || source.startsWith("{") || source.startsWith("[")) {
            source to "VLESS"
        } else throw IOException("Вставьте HTTPS-подписку или VLESS-ссылку")

        var fetched = content
        if (!fetched.startsWith("vless://") && !fetched.startsWith("{") && !fetched.startsWith("[")) {
            // Anything that is neither a VLESS link nor JSON is treated as a base64-encoded list.
            try {
                fetched = String(Base64.decode(fetched, Base64.DEFAULT), Charsets.UTF_8).trim()
            } catch (_: Exception) {
                throw IOException("В подписке нет VLESS-серверов")
            }
        }
        // Pasted text skipped the download loop, so the final text is measured here.
        if (fetched.toByteArray(Charsets.UTF_8).size > MAX_BYTES) throw IOException("Подписка слишком большая")

        val outbounds = XrayCore.parse(fetched).optJSONArray("outbounds")
            ?: throw IOException("В подписке нет серверов")
        // Link fragments after '#' are URL-decoded, and they are matched to outbounds by position.
        val names = fetched.lineSequence()
            .filter { it.startsWith("vless://") }
            .map { try { URLDecoder.decode(it.substringAfter('#', ""), "UTF-8") } catch (_: Throwable) { "" } }
            .toList()
        val servers = JSONArray()
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(index)
            if (outbound.optString("protocol") != "vless") continue
            // Throws once 500 servers are already collected and another vless outbound appears.
            if (servers.length() >= 500) throw IOException("В подписке больше 500 серверов")
            val vnext = outbound.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0)
            val name = names.getOrNull(index)?.takeIf { it.isNotBlank() }
                ?: outbound.optString("tag").takeIf { it.isNotBlank() }
                ?: vnext?.optString("address")
                ?: "VLESS ${index + 1}"
            servers.put(JSONObject()
                .put("id", Subscriptions.id(JSONObject(outbound.toString()).apply { remove("tag") }.toString()))
                .put("name", name.take(100))
                .put("outbound", outbound))
        }
        if (servers.length() == 0) throw IOException("В подписке нет VLESS-серверов")
        val selected = old?.optString("selected").orEmpty()
        // Keeps the previous selection if its id is still present; otherwise the first server is
        // selected.
        val selectedId = (0 until servers.length()).map { servers.getJSONObject(it).getString("id") }
            .firstOrNull { it == selected } ?: servers.getJSONObject(0).getString("id")
        return JSONObject()
            .put("id", Subscriptions.id(source))
            .put("kind", "vless")
            .put("source", source)
            .put("name", old?.optString("name") ?: title)
            .put("servers", servers)
            .put("selected", selectedId)
            .put("favorite_routes", old?.optJSONArray("favorite_routes") ?: JSONArray())
    }

    /**
     * The "base64:" prefix is seven characters long, and a decode failure yields "VLESS".
     */
    private fun String.decodeTitle(): String {
        if (!startsWith("base64:")) return this
        return runCatching {
            String(Base64.decode(substring(7), Base64.DEFAULT), Charsets.UTF_8)
        }.getOrDefault("VLESS")
    }
}
