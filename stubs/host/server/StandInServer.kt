// Stand-in for the servers this app talks to (../shared/BACKEND.md), on loopback for tests and the
// start example: the account API (signup, enroll, portal; on the node's port and, as the central
// host service.example and the update host updates.example, on port 443), a bridge node (/health, /route-health,
// the WebSocket /tunnel/stream) and a VLESS node (/tunnel/vless/<id>, /sub). It keeps cabinets,
// devices, balances, trials and tokens in memory and computes every answer from them. Billing is a
// plain stand-in: payments stay unpaid unless a test calls credit(). It relays only to loopback.
package server

import app.most.phone.HardwareBinding
import app.most.phone.Protocol
import app.most.phone.TrafficRouter
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers every request on both loopback servers through one dispatcher. The dispatcher strips the
 * central prefix and sends each path to the account handlers, the bridge channel or the VLESS
 * listener; a thrown Refusal becomes its prepared reply and any other exception becomes a 400. The
 * account handlers find a cabinet by its link and take the caller's role from the owner key or
 * from the first enrolled device, and every answer repeats the trial state. Enroll registers the
 * device and returns a pairing code that carries an HMAC-signed token valid for an hour and the
 * device's secret; the stream endpoint checks both before it upgrades to a Channel, which then
 * waits for its handshake frame before any encrypted traffic. start() must run first, because it
 * sets the pin that pairing codes and Tube outbounds carry.
 */
object StandInServer {
    /** The port that src/main/assets/tunnel-nodes.json names. */
    const val PORT = 47443
    const val BASE = "https://127.0.0.1:$PORT"
    private const val DAY = 86_400L

    class Device(val id: String, val hwid: String, val secret: ByteArray, val vless: String) {
        var name = ""
        var state = "active"
        var power = true
        var tube = false
        /** Tube: set by the owner (tube_controlled), allowed or handed over to the device, requests blocked. */
        var tubeControlled = false
        var tubeAllowed = false
        var tubeManaged = false
        var requestsBlocked = false
        var tubeRevision = 1L
        /** An update that support asked this device to install, handed over at its next sync. */
        @Volatile var update: JSONObject? = null
        val traffic = java.util.concurrent.atomic.AtomicLong()
        @Volatile var lastSeen = 0L

        /** The device as devices-list shows it; the stand-in keeps one counter for every period. */
        fun row(): JSONObject = JSONObject().put("id", id).put("name", name).put("state", state).put("power", power)
            .put("tube_enabled", tube).put("last_byte_at", lastSeen).put("traffic", JSONObject()
                .put("day_bytes", traffic.get()).put("month_bytes", traffic.get()).put("year_bytes", traffic.get()))

        fun relayed(bytes: Int) {
            traffic.addAndGet(bytes.toLong())
            lastSeen = now()
        }
    }
    /** A support session on one device: the commands queued for it and what the app sent back. */
    class Assist(val id: String, val hwid: String, val mode: String) {
        @Volatile var ended = false
        val commands: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
        val payloads: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
        var seq = 0L
        /** The frames the app sent, newest last. */
        fun frames() = payloads.mapNotNull { it.optJSONObject("frame") }
    }

    class Cabinet(var link: String, var key: String, val referral: String) {
        val referralLink = "https://service.example/s/r_" + token(32)
        var recoveryCode = recoveryCode()
        var rotationKey = ""
        val noticesRead: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
        /** The chosen tariff; null once it is stopped. */
        var plan: JSONObject? = JSONObject().put("tier", "standard").put("node", "n1")
        var maximum: Int? = null
        /** The support chat, with the bytes of each attachment by message id. */
        val support: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
        val files = ConcurrentHashMap<Long, ByteArray>()
        /** What PcDiagnostics uploaded, one record a chunk. */
        val diagnostics: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
        /** Tube requests waiting for the owner. */
        val tubeRequests: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
        var balance = 0L
        var trialId = hex(16)
        var trialUntil = 0L
        val devices = ConcurrentHashMap<String, Device>()
        var firstDevice = ""
        val payments = ConcurrentHashMap<String, Long>()
        val credited: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val random = SecureRandom()
    private val signing = ByteArray(32).also(random::nextBytes)
    private val cabinets = ConcurrentHashMap<String, Cabinet>()
    private val vlessUsers = ConcurrentHashMap<String, String>()
    private val assists = ConcurrentHashMap<String, Assist>()
    /** The release updates.example offers: its manifest and its APK. */
    @Volatile private var release: Pair<JSONObject, ByteArray>? = null
    private var server: MockWebServer? = null
    private var central: MockWebServer? = null
    private lateinit var pin: String

    /** Starts once per process; a stand-in already listening on the port is used as it is. */
    @JvmStatic @Synchronized fun start() {
        if (server != null) return
        val folder = File("stubs/host/server")
        val held = HeldCertificate.decode(File(folder, "node.crt.pem").readText() + File(folder, "node.key.pem").readText())
        pin = HardwareBinding.hash(held.certificate.encoded)
        server = listen(held, PORT)
        // The central and update hosts (stubs/host/server/hosts) share one certificate, trusted through trust.p12.
        central = listen(HeldCertificate.decode(File(folder, "central.crt.pem").readText() + File(folder, "central.key.pem").readText()), 443)
    }

    private fun listen(held: HeldCertificate, port: Int) = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = try { answer(request) } catch (refusal: Refusal) { refusal.response } catch (error: Exception) {
                json(400, JSONObject().put("message", error.message ?: "Неверный запрос"))
            }
        }
        try { start(InetAddress.getByName("127.0.0.1"), port) } catch (_: BindException) { }
    }

    /** A cabinet made by signup, for tests that need one without the app. */
    @JvmStatic fun cabinet(link: String): Cabinet? = cabinets[link]

    /** A cabinet that someone else made by signup, as another phone would. */
    @JvmStatic fun signup(): Cabinet = newCabinet(token(32), "")

    /** Another phone's enroll on [link], as that phone would send it: the answer's JSON. */
    @JvmStatic fun enroll(link: String, hwid: String): JSONObject =
        JSONObject(enroll(JSONObject().put("subscription", link).put("hwid", hwid).put("model", "Second phone")).getBody()!!.readUtf8())

    /** Support answers in the cabinet's chat, with a photo attached when [photo] is given. */
    @JvmStatic fun supportReply(link: String, text: String, photo: ByteArray? = null): JSONObject =
        message(cabinets.getValue(link), "support", "Поддержка", text).also { message ->
            if (photo != null) {
                cabinets.getValue(link).files[message.getLong("id")] = photo
                message.put("attachment", JSONObject().put("kind", "photo").put("mime_type", "image/png").put("file_name", "photo.png"))
            }
        }

    private fun message(cabinet: Cabinet, from: String, name: String, text: String) =
        JSONObject().put("id", cabinet.support.size + 1L).put("from", from).put("name", name).put("text", text).put("at", now())
            .also { cabinet.support += it }

    /** The device that support names by its id, in whichever cabinet it is. */
    private fun device(id: String) = cabinets.values.flatMap { it.devices.values }.first { it.id == id }

    /** Support starts a view or control session on the device [deviceId]. */
    @JvmStatic fun assistStart(deviceId: String, mode: String): Assist =
        Assist(hex(16), device(deviceId).hwid, mode).also { assists[it.id] = it }

    /** Support queues a command, made from the last frame the app sent unless it names its surface. */
    @JvmStatic fun assistCommand(assist: Assist, command: JSONObject) {
        val surface = assist.frames().lastOrNull()?.optString("surface").orEmpty()
        assist.commands += JSONObject(command.toString()).put("seq", ++assist.seq).put("expires", now() + 120)
            .apply { if (!has("surface")) put("surface", surface) }
    }

    @JvmStatic fun assistEnd(assist: Assist) { assist.ended = true }

    /** Support asks the device [deviceId] to install the release [version] with the APK digest [sha256]. */
    @JvmStatic fun requestUpdate(deviceId: String, version: String, sha256: String) {
        device(deviceId).update = JSONObject().put("version", version).put("sha256", sha256)
    }

    /** The update host offers [apk] as [versionName] ([versionCode]); [sha256] announces another digest than its own. */
    @JvmStatic fun release(apk: ByteArray, versionName: String, versionCode: Int, sha256: String? = null) {
        release = JSONObject().put("versionCode", versionCode).put("minSdk", 26).put("size", apk.size).put("versionName", versionName)
            .put("apkUrl", "https://updates.example/tunnel/releases/H2-Tunnel-$versionName.apk").put("applicationId", "app.most.phone")
            .put("sha256", sha256 ?: hex(MessageDigest.getInstance("SHA-256").digest(apk))) to apk
    }

    /** The update host offers no release again. */
    @JvmStatic fun withdrawRelease() { release = null }

    /** Another phone's portal call on [link] as the device [hwid] (enrolled first): the answer's JSON. */
    @JvmStatic fun portal(link: String, hwid: String, action: String, data: JSONObject): JSONObject =
        JSONObject(portal(action, JSONObject(data.toString()).put("subscription", link).put("hwid", hwid)).getBody()!!.readUtf8())

    /** Billing stand-in: only a test's own call credits a payment. */
    @JvmStatic fun credit(orderId: String) {
        val cabinet = cabinets.values.first { it.payments.containsKey(orderId) }
        if (cabinet.credited.add(orderId)) cabinet.balance += cabinet.payments.getValue(orderId)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        // The central host answers under /s/tunnel/ what a node answers at its root.
        val path = request.requestUrl!!.encodedPath.removePrefix("/s/tunnel")
        return when {
            path == "/health" -> json(200, JSONObject().put("service", "most").put("version", 2))
            path == "/route-health" -> json(200, JSONObject().put("service", "most").put("route_health", 1).put("server", true)
                .put("youtube", JSONObject().put("ok", true)).put("cloudflare", JSONObject().put("ok", true)))
            path == "/tunnel/stream" -> stream(request)
            path.startsWith("/tunnel/vless/") -> vlessNode(path.removePrefix("/tunnel/vless/"))
            path == "/sub" -> subscription()
            path == "/tunnel/latest.json" -> release?.let { json(200, it.first) } ?: MockResponse().setResponseCode(404)
            path.startsWith("/tunnel/releases/") -> apk(path, request.getHeader("Range"))
            request.method == "POST" && path == "/signup" -> signup(JSONObject(request.body.readUtf8()))
            request.method == "POST" && path == "/enroll" -> enroll(JSONObject(request.body.readUtf8()))
            request.method == "POST" && path.startsWith("/portal/") -> portal(path.removePrefix("/portal/"), JSONObject(request.body.readUtf8()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    // Account API

    private fun signup(body: JSONObject): MockResponse {
        val key = body.getString("key")
        if (!key.matches(Regex("[A-Za-z0-9_-]{43}"))) return refuse(422, "Неверный ключ регистрации", "invalid_key")
        // A retry with the same key gets the same cabinet.
        val cabinet = cabinets.values.firstOrNull { it.key == key } ?: newCabinet(key, body.optString("referral"))
        return json(200, JSONObject().put("subscription", cabinet.link).put("trial", trial(cabinet)))
    }

    private fun newCabinet(key: String, referral: String) = Cabinet("h2://account/" + token(32), key, referral).also {
        it.trialUntil = now() + DAY
        cabinets[it.link] = it
    }

    private fun enroll(body: JSONObject): MockResponse {
        val cabinet = cabinets[body.optString("subscription")]
            ?: return refuse(403, "Ссылка не найдена. Проверьте личную ссылку.", "invalid_link")
        if (!access(cabinet)) return refuse(403, "Пробный период закончился. Пополните баланс.", "balance", cabinet)
        if (cabinet.plan == null) return refuse(403, "Тариф остановлен. Включите тариф в кабинете.", "tariff", cabinet)
        when (cabinet.devices[body.getString("hwid")]?.let { if (it.power) it.state else "off" }) {
            "blocked" -> return refuse(403, "Устройство заблокировано владельцем кабинета.", "blocked", cabinet)
            "deleted" -> return refuse(403, "Устройство удалено из кабинета.", "deleted", cabinet)
            "off" -> return refuse(403, "Устройство выключено владельцем кабинета.", "power", cabinet)
            null -> if (cabinet.maximum?.let { limit -> cabinet.devices.values.count { it.state != "deleted" } >= limit } == true)
                return refuse(403, "В кабинете уже максимум устройств. Удалите лишнее или поднимите лимит.", "limit", cabinet)
        }
        val device = device(cabinet, body).apply { name = body.optString("model"); lastSeen = now() }
        val code = code(device)
        val server = JSONObject().put("id", "n1").put("node", "n1").put("tier", "standard").put("code", code)
            .put("xray", JSONObject().put("protocol", "vless").put("tag", "proxy")
                .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", "relay.example").put("port", 443)
                    .put("users", JSONArray().put(JSONObject().put("id", device.vless).put("encryption", "none"))))))
                .put("streamSettings", JSONObject().put("network", "ws").put("security", "tls")
                    .put("tlsSettings", JSONObject().put("serverName", "relay.example"))
                    .put("wsSettings", JSONObject().put("path", "/vpn/n1/${vlessPath(device.vless)}"))))
        return json(200, JSONObject().put("state", "approved").put("message", "Доступ подтверждён")
            .put("servers", JSONArray().put(server)).put("device_id", device.id).put("role", role(cabinet, body)).put("trial", trial(cabinet)))
    }

    private fun portal(action: String, body: JSONObject): MockResponse {
        val cabinet = cabinets[body.optString("subscription")]
            ?: return refuse(403, "Ссылка не найдена. Проверьте личную ссылку.", "invalid_link")
        val device = cabinet.devices[body.optString("hwid")]
        val data = when (action) {
            "account" -> account(cabinet, device).put("role", role(cabinet, body))
            "client-sync" -> {
                val assist = assists.values.firstOrNull { it.hwid == device?.hwid && !it.ended }
                if (assist != null && body.optString("session") == assist.id) {
                    assist.payloads += body
                    assist.commands.removeAll { it.getLong("seq") <= body.optLong("ack") }
                    // The user ended the session on the device.
                    if (body.optBoolean("stop")) assist.ended = true
                }
                val reply = JSONObject().put("update", device?.update)
                device?.update = null
                if (assist != null && !assist.ended) reply.put("assist", JSONObject().put("session", assist.id).put("product", "h2vpn")
                    .put("platform", body.optString("platform")).put("mode", assist.mode).put("expires", now() + 600)
                    .put("commands", JSONArray(assist.commands)))
                reply
            }
            "support-send" -> {
                val text = body.optString("text").trim().ifEmpty { return refuse(422, "Напишите сообщение", "text") }
                message(cabinet, "client", device?.name ?: "", text)
            }
            "support-history" -> JSONObject().put("messages", JSONArray(cabinet.support))
            "support-file" -> {
                val bytes = cabinet.files[body.getLong("message_id")] ?: return refuse(422, "Вложение не найдено", "file")
                return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(okio.Buffer().write(bytes))
            }
            "youtube-status", "youtube-set" -> {
                val own = device ?: return refuse(422, "Сначала проверьте доступ на этом устройстве", "device")
                val owner = role(cabinet, body) == "owner"
                val available = access(cabinet) && (owner || own.tubeAllowed || own.tubeManaged)
                if (action == "youtube-set") {
                    if (!available) return refuse(403, "Владелец ещё не разрешил Tube на этом устройстве", "tube")
                    own.tube = body.getBoolean("enabled")
                    own.tubeControlled = false
                    own.tubeRevision++
                }
                tube(own, available)
            }
            "tube-request" -> {
                val own = device ?: return refuse(422, "Сначала проверьте доступ на этом устройстве", "device")
                if (own.requestsBlocked) return refuse(403, "Владелец отключил запросы с этого устройства.", "tube")
                cabinet.tubeRequests += JSONObject().put("id", hex(16)).put("name", own.name).put("external", body.optBoolean("external"))
                    .put("text", body.optString("text")).put("hwid", own.hwid)
                JSONObject()
            }
            "tube-requests" -> owner(cabinet, body) {
                JSONObject().put("account", cabinet.link).put("requests", JSONArray(cabinet.tubeRequests.map { JSONObject(it.toString()).apply { remove("hwid") } }))
            }
            "tube-decision" -> owner(cabinet, body) {
                val request = cabinet.tubeRequests.firstOrNull { it.getString("id") == body.getString("request") }
                    ?: return refuse(422, "Запрос уже разобран", "tube")
                val asking = cabinet.devices.getValue(request.getString("hwid"))
                when (body.getString("choice")) {
                    "allow" -> asking.tubeAllowed = true
                    "manage" -> { asking.tubeAllowed = true; asking.tubeManaged = true }
                    "block" -> asking.requestsBlocked = true
                    "decline" -> Unit
                    else -> throw IOException("Неизвестное решение")
                }
                asking.tubeRevision++
                cabinet.tubeRequests.remove(request)
                JSONObject()
            }
            "notices-read" -> JSONObject().also { cabinet.noticesRead += body }
            "recovery-code" -> owner(cabinet, body) { JSONObject().put("code", cabinet.recoveryCode) }
            "recovery-rotate" -> owner(cabinet, body) {
                // A retry with the same delivery key gets the code that key already made.
                if (body.getString("key") != cabinet.rotationKey) {
                    cabinet.rotationKey = body.getString("key")
                    cabinet.recoveryCode = recoveryCode()
                }
                JSONObject().put("code", cabinet.recoveryCode)
            }
            "owner-recover" -> {
                if (body.optString("code") != cabinet.recoveryCode) return refuse(403, "Неверный код восстановления", "invalid_code")
                cabinet.key = body.getString("new_owner_key")
                JSONObject().put("success", true)
            }
            "link-rotate" -> owner(cabinet, body) {
                cabinets.remove(cabinet.link)
                cabinet.link = "h2://account/" + token(32)
                cabinet.key = body.getString("new_owner_key")
                cabinets[cabinet.link] = cabinet
                JSONObject().put("subscription", cabinet.link)
            }
            "payment-create" -> {
                val amount = body.optString("amount").toLongOrNull()?.takeIf { it > 0 } ?: return refuse(422, "Укажите сумму", "amount")
                val order = hex(16).also { cabinet.payments[it] = amount }
                JSONObject().put("order_id", order).put("amount", amount.toString())
                    .put("fee_notice", "Комиссия платёжного сервиса: ${(amount * 3 + 99) / 100} ₽, на баланс придёт $amount ₽")
                    .put("url", "https://yoomoney.ru/checkout/payments/v2/contract?orderId=$order").put("account_scope", cabinet.link)
            }
            "payment-status" -> {
                val order = body.getString("order_id")
                if (!cabinet.payments.containsKey(order)) return refuse(422, "Платёж не найден", "payment")
                val credited = order in cabinet.credited
                JSONObject().put("payment", JSONObject().put("id", order).put("credited", credited)
                    .put("status", if (credited) "succeeded" else "pending"))
            }
            "tariff-select" -> {
                cabinet.plan = JSONObject().put("tier", body.getString("tier").ifEmpty { throw IOException("Выберите тариф") })
                    .put("node", body.getString("node"))
                account(cabinet, device)
            }
            "tariff-stop" -> owner(cabinet, body) { cabinet.plan = null; account(cabinet, device) }
            "devices-list" -> owner(cabinet, body) {
                JSONObject().put("server_now", now()).put("devices", JSONArray(cabinet.devices.values.sortedBy { it.lastSeen }.map { it.row() }))
            }
            "device-manage", "device-power-set", "device-tube-set" -> owner(cabinet, body) {
                val target = cabinet.devices.values.firstOrNull { it.id == body.optString("device_id") && it.state != "deleted" }
                    ?: return refuse(422, "Устройство не найдено", "device")
                when (action) {
                    "device-manage" -> target.state = when (body.getString("action")) {
                        "block" -> "blocked"
                        "unblock" -> "active"
                        "delete" -> "deleted"
                        else -> throw IOException("Неизвестное действие")
                    }
                    "device-power-set" -> target.power = body.getBoolean("enabled")
                    else -> {
                        target.tube = body.getBoolean("enabled")
                        target.tubeControlled = true
                        // The owner's next change takes back what it handed over.
                        target.tubeManaged = false
                        target.tubeRevision++
                    }
                }
                target.row()
            }
            "access-settings" -> {
                if (body.has("maximum")) owner(cabinet, body) {
                    cabinet.maximum = if (body.isNull("maximum")) null else body.getInt("maximum").also { require(it > 0) { "Лимит — от одного устройства" } }
                    JSONObject()
                }
                JSONObject().put("maximum", cabinet.maximum ?: JSONObject.NULL)
            }
            "diagnostic-upload" -> {
                cabinet.diagnostics += JSONObject(body.toString()).put("device", device?.name.orEmpty())
                val samples = body.getJSONArray("samples")
                JSONObject().put("accepted", samples.getJSONObject(samples.length() - 1).getLong("seq"))
            }
            "diagnostic-list" -> owner(cabinet, body) {
                val sessions = cabinet.diagnostics.groupBy { it.getString("session") }.map { (id, records) -> session(id, records) }
                JSONObject().put("sessions", JSONArray(sessions.sortedByDescending { it.getJSONObject("start").getLong("wall_ms") }))
            }
            "diagnostic-detail" -> owner(cabinet, body) {
                val records = cabinet.diagnostics.filter { it.getString("session") == body.getString("session") }
                    .ifEmpty { return refuse(422, "Сессия не найдена", "session") }
                val summary = session(body.getString("session"), records)
                // Each sample with its rate over the five intervals ending at it; null while fewer precede it.
                val samples = samples(records).let { all -> all.mapIndexed { index, sample -> JSONObject(sample.toString())
                    .put("normalized_5s_bps", if (index < 5) JSONObject.NULL else rate(all.subList(index - 5, index + 1))) } }
                val connected = samples.count { it.optString("phase") == "connected" }
                val seqs = samples.map { it.getLong("seq") }
                JSONObject().put("samples", JSONArray(samples)).put("host_events", JSONArray()).put("pc_reports", JSONArray())
                    .put("relay_samples", JSONArray()).put("state", JSONObject().put("up", summary.getLong("up")).put("down", summary.getLong("down"))
                        .put("connected_ms", connected * 1000L).put("peak_5s_bps", summary.getDouble("peak_5s_bps"))
                        .put("peak_raw_bps", peak(samples, 1)).put("missing_samples", seqs.last() - seqs.first() + 1 - seqs.size)
                        .put("last_incident", if (records.any { it.optBoolean("incident") }) JSONObject().put("at", samples.last().getLong("wall_ms") / 1000) else null))
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return json(200, data.put("trial", trial(cabinet)))
    }

    private fun account(cabinet: Cabinet, device: Device?): JSONObject {
        val now = now()
        val next = now - now % DAY + DAY
        val plan = cabinet.plan?.let { JSONObject(it.toString()).put("available", access(cabinet)).put("device_id", device?.id ?: "").put("next_at", next) }
        // What a month costs for one device up to the devices the cabinet has, at the daily price.
        val estimates = (1..maxOf(3, cabinet.devices.size)).map { JSONObject().put("devices", it).put("monthly_estimate", (it * 5 * 30).toString()) }
        return JSONObject().put("server_now", now).put("tunnel", JSONObject()
            .put("plan", plan).put("next_price_at", next).put("period_seconds", DAY)
            .put("monthly_estimates", JSONArray(estimates)).put("idle_note", "Устройство без подключений за сутки не оплачивается.")
            .put("available_balance", cabinet.balance.toString()).put("daily_price", "5").put("maximum_daily_price", "5")
            .put("next_day_price", "5").put("next_day_device_count", cabinet.devices.size.coerceAtLeast(1))
            .put("active_devices", cabinet.devices.size).put("today_paid", cabinet.trialUntil <= now && cabinet.balance > 0))
            .put("referral_link", cabinet.referralLink)
    }

    /** A device's Tube state; when on, an outbound to this stand-in's VLESS node for the device's own user. */
    private fun tube(device: Device, available: Boolean): JSONObject {
        val enabled = device.tube && available
        val outbound = if (!enabled) null else JSONObject().put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", "127.0.0.1").put("port", PORT)
                .put("users", JSONArray().put(JSONObject().put("id", device.vless).put("encryption", "none"))))))
            .put("streamSettings", JSONObject().put("network", "ws").put("security", "tls")
                .put("tlsSettings", JSONObject().put("serverName", "127.0.0.1").put("pinnedPeerCertSha256", pin))
                .put("wsSettings", JSONObject().put("path", "/tunnel/vless/${vlessPath(device.vless)}")))
        return JSONObject().put("tube_revision", device.tubeRevision).put("enabled", enabled).put("available", available)
            .put("tube_controlled", device.tubeControlled).put("device_id", device.id).put("classic_rutube", true)
            .put("requests_allowed", !device.requestsBlocked).put("outbound", outbound)
    }

    /** One PC route session as diagnostic-list shows it, from its uploaded chunks. */
    private fun session(id: String, records: List<JSONObject>): JSONObject {
        val samples = samples(records)
        fun delta(key: String) = (samples.last().optLong(key) - samples.first().optLong(key)).coerceAtLeast(0)
        return JSONObject().put("id", id).put("owner_label", records.first().optString("device"))
            .put("start", JSONObject().put("wall_ms", samples.first().getLong("wall_ms")))
            .put("losses", records.count { it.optBoolean("incident") }).put("holds", 0)
            .put("up", delta("tx")).put("down", delta("rx")).put("peak_5s_bps", peak(samples, 5))
    }

    private fun samples(records: List<JSONObject>) =
        records.flatMap { record -> record.getJSONArray("samples").let { list -> (0 until list.length()).map(list::getJSONObject) } }
            .distinctBy { it.getLong("seq") }.sortedBy { it.getLong("seq") }

    /** The highest rate, in bits a second, over any [window] consecutive sample intervals. */
    private fun peak(samples: List<JSONObject>, window: Int): Double = samples.windowed(window + 1).maxOfOrNull(::rate) ?: 0.0

    /** The rate, in bits a second, from the first sample of [run] to its last. */
    private fun rate(run: List<JSONObject>): Double {
        val bytes = run.last().optLong("tx") + run.last().optLong("rx") - run.first().optLong("tx") - run.first().optLong("rx")
        val seconds = (run.last().getLong("elapsed_ms") - run.first().getLong("elapsed_ms")) / 1000.0
        return if (seconds > 0) bytes * 8 / seconds else 0.0
    }

    /** The APK of the release, whole or from the offset a Range header asks for. */
    private fun apk(path: String, range: String?): MockResponse {
        val (manifest, bytes) = release?.takeIf { path.endsWith("-${it.first.getString("versionName")}.apk") }
            ?: return MockResponse().setResponseCode(404)
        val from = range?.let { Regex("bytes=(\\d+)-").matchEntire(it)?.groupValues?.get(1)?.toInt() } ?: 0
        return MockResponse().setResponseCode(if (from > 0) 206 else 200).setHeader("Content-Type", "application/vnd.android.package-archive")
            .apply { if (from > 0) setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${manifest.getLong("size")}") }
            .setBody(okio.Buffer().write(bytes, from, bytes.size - from))
    }

    /** Owner-only actions: the owner's key, or the cabinet's first device. */
    private inline fun owner(cabinet: Cabinet, body: JSONObject, action: () -> JSONObject) =
        if (role(cabinet, body) == "owner") action() else throw Refusal(refuse(403, "Это может только владелец кабинета", "owner"))

    /** The owner proves the cabinet with its signup key; otherwise the cabinet's first device is its owner's. */
    private fun role(cabinet: Cabinet, body: JSONObject) =
        if (body.optString("owner_key") == cabinet.key || cabinet.firstDevice == body.optString("hwid")) "owner" else "user"

    private fun access(cabinet: Cabinet) = cabinet.trialUntil > now() || cabinet.balance > 0

    private fun trial(cabinet: Cabinet) = JSONObject().put("id", cabinet.trialId)
        .put("state", if (cabinet.trialUntil > now()) "running" else "completed")
        .put("message", if (cabinet.trialUntil > now()) "Пробный доступ на 24 часа включён." else "Пробный доступ закончился.")
        .put("payment_allowed", true)

    private fun device(cabinet: Cabinet, body: JSONObject): Device {
        val hwid = body.getString("hwid")
        return cabinet.devices.getOrPut(hwid) {
            Device(hex(16), hwid, ByteArray(32).also(random::nextBytes), UUID.randomUUID().toString())
                .also { vlessUsers[vlessPath(it.vless)] = it.vless; if (cabinet.firstDevice.isEmpty()) cabinet.firstDevice = hwid }
        }
    }

    /** The Pairing code: base64url JSON with the node, device, endpoint, pin, secret and a fresh token. */
    private fun code(device: Device) = encode(JSONObject().put("node", "n1").put("device", device.id).put("url", BASE)
        .put("pin", pin).put("endpoints", JSONArray().put(BASE)).put("secret", encode(device.secret))
        .put("token", accessToken(device)).toString().toByteArray())

    private fun accessToken(device: Device): String {
        val payload = encode(JSONObject().put("device_id", device.id).put("node", "n1")
            .put("iat", now()).put("exp", now() + 3_600).toString().toByteArray())
        return payload + "." + encode(hmac(signing, payload.toByteArray()))
    }

    /** The device a valid, unexpired token names, if its cabinet still has access. */
    private fun granted(token: String): Device? {
        val payload = token.substringBefore('.')
        if (!MessageDigest.isEqual(encode(hmac(signing, payload.toByteArray())).toByteArray(), token.substringAfter('.', "").toByteArray())) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(payload)))
        if (claims.optLong("exp") <= now()) return null
        val (cabinet, device) = cabinets.values.firstNotNullOfOrNull { cabinet ->
            cabinet.devices.values.firstOrNull { it.id == claims.optString("device_id") }?.let { cabinet to it }
        } ?: return null
        return device.takeIf { access(cabinet) }
    }

    // Bridge node

    private fun stream(request: RecordedRequest): MockResponse {
        val device = granted(request.getHeader("Authorization").orEmpty().removePrefix("Bearer "))
            ?: return MockResponse().setResponseCode(401)
        val nonce = request.getHeader("X-Most-Nonce").orEmpty()
        val proof = hex(hmac(device.secret, "MOST3-STREAM:$nonce".toByteArray()))
        if (!nonce.matches(Regex("[a-f0-9]{64}")) || !MessageDigest.isEqual(proof.toByteArray(), request.getHeader("X-Most-Proof").orEmpty().toByteArray())) {
            return MockResponse().setResponseCode(403)
        }
        return MockResponse().withWebSocketUpgrade(Channel(device))
    }

    /** One bridge channel: handshake, the empty-frame check, then one SOCKS5 request and its relay. */
    private class Channel(private val device: Device) : WebSocketListener() {
        private val salt = ByteArray(32).also(random::nextBytes)
        private var cipher: Protocol? = null
        private var request: TrafficRouter.Request? = null
        private var target: Socket? = null
        private var datagrams: DatagramSocket? = null
        private var pending = ByteArray(0)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send((Protocol.MAGIC + salt).toByteString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // A renewed token must still grant this device.
            if (!text.startsWith("MOST3-AUTH:") || granted(text.removePrefix("MOST3-AUTH:"))?.id != device.id) webSocket.close(1008, "access")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = try {
            val protocol = cipher
            if (protocol == null) handshake(webSocket, bytes.toByteArray())
            else receive(webSocket, protocol, protocol.decrypt(bytes.toByteArray()))
        } catch (_: Exception) {
            close(webSocket)
        }

        private fun handshake(webSocket: WebSocket, frame: ByteArray) {
            val nonce = frame.copyOf(32)
            if (frame.size != 64 || !MessageDigest.isEqual(frame.copyOfRange(32, 64), Protocol.proof(device.secret, "client", salt, nonce))) {
                throw IOException("proof")
            }
            cipher = Protocol(device.secret, salt, nonce, true)
            webSocket.send(Protocol.proof(device.secret, "server", salt, nonce).toByteString())
        }

        private fun receive(webSocket: WebSocket, protocol: Protocol, data: ByteArray) {
            device.relayed(data.size)
            val current = request
            when {
                current == null && data.isEmpty() -> send(webSocket, protocol, data)
                current == null -> open(webSocket, protocol, TrafficRouter.Request.read(DataInputStream(ByteArrayInputStream(data))))
                current.command == 1 -> target!!.getOutputStream().write(data)
                current.command == 5 -> datagram(data)
            }
        }

        private fun open(webSocket: WebSocket, protocol: Protocol, socks: TrafficRouter.Request) {
            request = socks
            val loopback = InetAddress.getByName(socks.address.host).isLoopbackAddress
            when {
                socks.command == 0xF0 && socks.address.host == "0.0.0.0" && socks.address.port == 0 ->
                    send(webSocket, protocol, TrafficRouter.reply(0) + "H2-EGRESS-OK".toByteArray())
                !loopback -> { send(webSocket, protocol, TrafficRouter.reply(2)); close(webSocket) }
                socks.command == 1 -> {
                    val socket = Socket().apply { connect(InetSocketAddress(socks.address.host, socks.address.port), 5_000) }
                    target = socket
                    send(webSocket, protocol, TrafficRouter.reply(0))
                    pump(webSocket, protocol, socket.getInputStream())
                }
                socks.command == 5 -> {
                    val socket = DatagramSocket()
                    datagrams = socket
                    send(webSocket, protocol, byteArrayOf(5, 0, 0) + socks.address.wire)
                    Thread {
                        val buffer = ByteArray(65_000)
                        try {
                            while (true) {
                                val packet = DatagramPacket(buffer, buffer.size).also(socket::receive)
                                val from = TrafficRouter.Address.read(DataInputStream(ByteArrayInputStream(
                                    byteArrayOf(1) + packet.address.address + byteArrayOf((packet.port shr 8).toByte(), packet.port.toByte()))))
                                send(webSocket, protocol, TrafficRouter.Packet.encode(from, buffer.copyOf(packet.length)))
                            }
                        } catch (_: Exception) { close(webSocket) }
                    }.apply { isDaemon = true }.start()
                }
                else -> { send(webSocket, protocol, TrafficRouter.reply(7)); close(webSocket) }
            }
        }

        /** UDP frames may arrive split or joined; each whole one goes to its loopback target. */
        private fun datagram(data: ByteArray) {
            pending += data
            while (pending.size >= 2) {
                val total = ((pending[0].toInt() and 0xff) shl 8) or (pending[1].toInt() and 0xff)
                if (pending.size < total) return
                val packet = TrafficRouter.Packet.read(DataInputStream(ByteArrayInputStream(pending, 0, total)))
                pending = pending.copyOfRange(total, pending.size)
                val address = InetAddress.getByName(packet.address.host)
                if (address.isLoopbackAddress) datagrams!!.send(DatagramPacket(packet.data, packet.data.size, address, packet.address.port))
            }
        }

        private fun pump(webSocket: WebSocket, protocol: Protocol, input: InputStream) = Thread {
            val buffer = ByteArray(Protocol.MAX_PLAIN)
            try {
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    send(webSocket, protocol, buffer.copyOf(count))
                }
            } catch (_: IOException) { }
            close(webSocket)
        }.apply { isDaemon = true }.start()

        @Synchronized private fun send(webSocket: WebSocket, protocol: Protocol, data: ByteArray) {
            device.relayed(data.size)
            webSocket.send(protocol.encrypt(data).toByteString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = close(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = close(webSocket)

        private fun close(webSocket: WebSocket) {
            runCatching { target?.close() }
            datagrams?.close()
            webSocket.close(1000, null)
        }
    }

    // VLESS node

    private fun vlessNode(id: String): MockResponse {
        val user = vlessUsers[id] ?: return MockResponse().setResponseCode(404)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var target: Socket? = null

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                target?.let { it.getOutputStream().write(bytes.toByteArray()); return }
                try {
                    val input = DataInputStream(ByteArrayInputStream(bytes.toByteArray()))
                    if (input.readUnsignedByte() != 0) throw IOException("version")
                    val uuid = ByteArray(16).also(input::readFully)
                    val expected = UUID.fromString(user).let { java.nio.ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array() }
                    if (!uuid.contentEquals(expected)) throw IOException("user")
                    // The addons length byte and its bytes are skipped unread, so unlike a VLESS
                    // server, which reads the flow setting a client sends there, this stub applies
                    // no flow at all.
                    input.skipBytes(input.readUnsignedByte())
                    val command = input.readUnsignedByte()
                    val port = input.readUnsignedShort()
                    val host = when (input.readUnsignedByte()) {
                        1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully))
                        2 -> InetAddress.getByName(String(ByteArray(input.readUnsignedByte()).also(input::readFully)))
                        3 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully))
                        else -> throw IOException("address")
                    }
                    webSocket.send(byteArrayOf(0, 0).toByteString())
                    // The response header answers every request; only loopback targets are dialled.
                    if (command != 1 || !host.isLoopbackAddress) return
                    val socket = Socket(host, port).also { target = it }
                    socket.getOutputStream().write(input.readBytes())
                    Thread {
                        val buffer = ByteArray(16_384)
                        try {
                            while (true) {
                                val count = socket.getInputStream().read(buffer)
                                if (count < 0) break
                                webSocket.send(buffer.toByteString(0, count))
                            }
                        } catch (_: IOException) { }
                        webSocket.close(1000, null)
                    }.apply { isDaemon = true }.start()
                } catch (_: Exception) {
                    webSocket.close(1008, "request")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { target?.close(); webSocket.close(1000, null) }
        })
    }

    /** A VLESS subscription for a new node user, base64 of its share link, as providers serve it. */
    private fun subscription(): MockResponse {
        val user = UUID.randomUUID().toString()
        vlessUsers[vlessPath(user)] = user
        val link = "vless://$user@127.0.0.1:$PORT?type=ws&security=tls&sni=127.0.0.1&path=%2Ftunnel%2Fvless%2F${vlessPath(user)}&encryption=none#Stand-in"
        return MockResponse().setHeader("profile-title", "Stand-in").setBody(Base64.getEncoder().encodeToString(link.toByteArray()))
    }

    // Helpers

    private fun vlessPath(user: String) = user.replace("-", "")

    private class Refusal(val response: MockResponse) : Exception()

    private fun recoveryCode() = "H2-" + (1..3).joinToString("-") { hex(2).uppercase() }

    private fun refuse(code: Int, message: String, reason: String, cabinet: Cabinet? = null) =
        json(code, JSONObject().put("message", message).put("access_reason", reason).apply { cabinet?.let { put("trial", trial(it)) } })

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun now() = System.currentTimeMillis() / 1000
    private fun hex(bytes: Int) = hex(ByteArray(bytes).also(random::nextBytes))
    private fun hex(value: ByteArray) = value.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private fun token(bytes: Int) = encode(ByteArray(bytes).also(random::nextBytes))
    private fun encode(value: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(value)
    private fun hmac(key: ByteArray, data: ByteArray) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
}
