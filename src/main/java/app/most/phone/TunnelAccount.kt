/*
 * Manages this device's account with a remote tunnel service: it enrolls the device against a
 * personal link, signs up, recovers or rotates an owner cabinet, runs portal actions and downloads
 * support attachments, keeping identifiers, links, drafts and server profiles in PairingStore.
 * Every request first goes to the central URL through the proxy-less CENTRAL client. A plain
 * IOException then moves the request to certificate-pinned node endpoints from the bundled
 * tunnel-nodes.json: fallback races them, while portal tries them in order. An AccountError is
 * rethrown at every stage, so a server refusal never triggers another endpoint. Recovery and
 * rotation drafts are saved before the request and reused on retry, so a repeated attempt sends
 * the same keys.
 */
package app.most.phone

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Proxy
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlin.jvm.JvmStatic
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TunnelAccount {
    /**
     * Raised for refusals, whether a 400/403/422 reply, a local binding check or a missing
     * account; the message goes through AppText.status and reason holds the server's
     * access_reason, or stays empty. Callers rethrow it instead of trying further endpoints, so a
     * refusal from one server ends the whole request.
     */
    class AccountError(value: String, val reason: String = "") : IOException(AppText.status(value))

    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Base client for all requests, with no proxy, a 3 s connect timeout, a 5 s whole-call timeout
     * and redirects off; the other clients are built from it with newBuilder and inherit these
     * settings unless they override them.
     */
    private val CENTRAL = OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
        .callTimeout(5, TimeUnit.SECONDS).connectTimeout(3, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false).build()

    @Synchronized
    @JvmStatic
    fun hwid(context: Context): String {
        /**
         * Synchronized, so two threads that both find the value empty cannot each generate and
         * save a different ID.
         */
        var current = PairingStore.loadValue(context, "tunnel-hwid")
        if (current.isEmpty()) {
            // Runs only on the empty path, before the generated value overwrites whatever the
            // store held under this key.
            PairingStore.requireReadable(context, "tunnel-hwid")
            current = "Tunnel-" + UUID.randomUUID()
            PairingStore.saveValue(context, "tunnel-hwid", current)
        }
        return current
    }

    @JvmStatic
    fun subscription(context: Context): String {
        // Stored text that fails nativeLink reads as empty here, which is the same case
        // prepareNativeClient treats as a link to clear.
        val current = PairingStore.loadValue(context, "subscription")
        return if (nativeLink(current)) current else ""
    }

    @JvmStatic
    fun ownerSubscription(context: Context): String =
        PairingStore.loadValue(context, "owner-subscription")

    /**
     * An owner works against the cabinet link from owner-subscription; any other role uses the
     * device's own subscription link.
     */
    @JvmStatic
    fun portalSubscription(context: Context): String =
        if (ClientRole.owner(context)) ownerSubscription(context) else subscription(context)

    @JvmStatic
    fun brand(context: Context): String = "H2·VPN"

    /**
     * Whole-string match against two link shapes, each ending in exactly 43 URL-safe characters,
     * the length that 32 bytes take in unpadded URL-safe Base64 as produced by deviceSecret. A
     * null value yields false through the == true comparison.
     */
    @JvmStatic
    fun nativeLink(value: String?): Boolean =
        value?.matches(Regex("h2://account/[A-Za-z0-9_-]{43}")) == true ||
            value?.matches(Regex("https://service\\.example/s/v_[A-Za-z0-9_-]{43}")) == true

    /**
     * Same 43-character token but with the r_ prefix, so a referral link never passes nativeLink
     * and cannot be saved as a subscription.
     */
    @JvmStatic
    fun referralLink(value: String?): Boolean =
        value?.matches(Regex("https://service\\.example/s/r_[A-Za-z0-9_-]{43}")) == true

    @Synchronized
    @JvmStatic
    fun deviceSecret(context: Context): String {
        var current = PairingStore.loadValue(context, "device-secret")
        if (current.isEmpty()) {
            PairingStore.requireReadable(context, "device-secret")
            // 32 random bytes encode to a 43-character string with no padding or line breaks; the
            // @Synchronized lock is the object itself, shared with hwid.
            val random = ByteArray(32)
            SecureRandom().nextBytes(random)
            current = Base64.encodeToString(random, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            PairingStore.saveValue(context, "device-secret", current)
        }
        return current
    }

    @JvmStatic
    fun prepareNativeClient(context: Context): Boolean {
        // Runs before anything is read or wiped.
        PairingStore.requireIdentityReadable(context)
        val current = PairingStore.loadValue(context, "subscription")
        // Returns false when nothing is stored or the stored link already has a valid shape.
        // Otherwise it clears the link together with the hwid, the profiles and every draft listed
        // below, turns off the desired state, and returns true so the caller knows a reset
        // happened.
        if (current.isEmpty() || nativeLink(current)) return false
        for (key in arrayOf(
            "subscription", "tunnel-hwid", "profiles", "portal-account",
            "payment-draft", "support-draft", "pending-pc-qr", "direct-pcs"
        )) {
            PairingStore.saveValue(context, key, "")
        }
        PairingStore.desired(context, false)
        return true
    }

    @JvmStatic
    fun subscription(context: Context, value: String) {
        // Trimming every character up to the space strips control characters as well as blanks; an
        // invalid link throws before anything is written.
        val trimmed = value.trim { it <= ' ' }
        if (!nativeLink(trimmed)) throw IOException("Вставьте личную ссылку H2·VPN, полученную при регистрации.")
        // Read through the validating getter, so an invalid stored link counts as empty and any
        // valid new link counts as a change.
        val previous = subscription(context)
        PairingStore.saveValue(context, "subscription", trimmed)
        if (previous != trimmed) {
            for (key in arrayOf("profiles", "portal-account", "payment-draft", "support-draft")) {
                // Profiles are always dropped on a change. The portal drafts are dropped only when
                // no owner link exists, because an owner's portal works against owner-subscription
                // and its drafts still apply. For example, with an owner link stored, changing the
                // link clears only profiles.
                if (key == "profiles" || ownerSubscription(context).isEmpty()) {
                    PairingStore.saveValue(context, key, "")
                }
            }
        }
    }

    /**
     * The selected server ID lives in the private tunnel SharedPreferences, not in PairingStore;
     * the setter below saves with apply, which writes asynchronously.
     */
    @JvmStatic
    fun selected(context: Context): String =
        context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).getString("selected", "") ?: ""

    @JvmStatic
    fun selected(context: Context, id: String) =
        context.getSharedPreferences("tunnel", Context.MODE_PRIVATE).edit().putString("selected", id).apply()

    @JvmStatic
    fun cached(context: Context): JSONObject {
        // Without a valid subscription the cache counts as empty; an empty or unparsable stored
        // value also becomes an empty object.
        if (subscription(context).isEmpty()) return JSONObject()
        return try {
            withoutLegacyHome(JSONObject(PairingStore.loadValue(context, "profiles")))
        } catch (ignored: Exception) { JSONObject() }
    }

    @JvmStatic
    fun withoutLegacyHome(profiles: JSONObject): JSONObject {
        val source = profiles.optJSONArray("servers")
        val filtered = JSONArray()
        if (source != null) for (index in 0 until source.length()) {
            val server = source.getJSONObject(index)
            if (server.optString("node") != "home" && !server.optString("id").startsWith("home-") &&
                !server.optString("node").startsWith("pc-") && !server.optString("id").startsWith("pc-")
            ) filtered.put(server)
        }
        if (source != null) profiles.put("servers", filtered)
        return profiles
    }

    @JvmStatic
    fun pairing(context: Context, profiles: JSONObject): Pairing {
        val clean = withoutLegacyHome(profiles)
        val servers = clean.optJSONArray("servers")
        // Only an approved state with at least one remaining server yields a pairing; otherwise
        // the server's message, or the default text, is raised as an IOException.
        if (clean.optString("state") != "approved" || servers == null || servers.length() == 0) {
            throw IOException(AppText.status(clean.optString("message", "Проверьте доступ по личной ссылке.")))
        }
        val current = selected(context)
        // Prefers the server whose id equals the stored selection. If none matches, the first
        // server is taken and its id is saved as the new selection, so calling this also changes
        // state.
        for (index in 0 until servers.length()) {
            val server = servers.getJSONObject(index)
            if (current == server.getString("id")) return Pairing(server.getString("code"))
        }
        val first = servers.getJSONObject(0)
        selected(context, first.getString("id"))
        return Pairing(first.getString("code"))
    }

    @JvmStatic
    fun fetch(context: Context): JSONObject = fetch(context, false)

    @JvmStatic
    fun fetch(context: Context, replaceDevice: Boolean): JSONObject {
        // The attempt is checked again after the network call, so a reply that arrives after the
        // account changed is discarded rather than saved.
        val attempt = ConnectionAccess.begin(context)
        val link = subscription(context)
        if (link.isEmpty()) throw IOException("Создайте ЛК или добавьте личную ссылку.")
        // current_enabled below is true only if this link's stored state is enabled, has an
        // outbound entry and names this same link as its account; a missing or unparsable record
        // gives false.
        val previous = runCatching { JSONObject(PairingStore.loadValue(context, "youtube:${Subscriptions.id(link)}")) }.getOrDefault(JSONObject())
        val payload = JSONObject()
            .put("subscription", link)
            .put("hwid", hwid(context))
            .put("device_secret", deviceSecret(context))
            .put("model", Build.MODEL)
            .put("os_version", Build.VERSION.RELEASE)
            .put("pc_routes", false)
            .put("client_version", "2.4.1")
            .put("client_product", ClientControl.product())
            .put("client_platform", ClientControl.platform(context))
            .put("current_enabled", previous.optBoolean("enabled") &&
                previous.has("outbound") && previous.optString("account") == link
            )
        // The inner try sends a plain IOException to the node fallback and lets AccountError
        // through. The outer catch handles a refusal from either path: it invalidates the scope
        // and, if the link is still current and a reason was given, records the notice and saves
        // the cached profiles marked denied.
        val response = try {
            try { post(CENTRAL, "https://service.example/s/tunnel/enroll", payload, context = context) }
            catch (value: AccountError) { throw value } catch (ignored: IOException) { fallback(context, payload) }
        } catch (failure: AccountError) {
            ConnectionAccess.invalidate(context, attempt.scope)
            if (subscription(context) == link && failure.reason.isNotEmpty()) {
                Subscriptions.accessNotice(context, link, failure.reason, failure.message ?: "")
                val denied = cached(context)
                    .put("state", "denied").put("message", failure.message)
                    .put("access_reason", failure.reason)
                PairingStore.saveValue(context, "profiles", denied.toString())
            }
            throw failure
        }
        if (!ConnectionAccess.current(context, attempt)) throw IOException("Аккаунт изменился во время проверки")
        Subscriptions.accessNotice(context, link, response.optString("access_reason"), response.optString("message"))
        val profiles = withoutLegacyHome(response)
        // When the reply lists no servers, the previous cached list is kept and marked
        // catalog_stale, and a stale catalog does not get a fresh _updated_at.
        if ((profiles.optJSONArray("servers")?.length() ?: 0) == 0) {
            val earlier = cached(context).optJSONArray("servers")
            if (earlier != null) profiles.put("servers", earlier).put("catalog_stale", true)
        }
        // Any state other than approved invalidates the attempt's scope, but the profiles are
        // still saved below.
        if (profiles.optString("state") != "approved") ConnectionAccess.invalidate(context, attempt.scope)
        if (profiles.optString("state") == "approved" && !profiles.optBoolean("catalog_stale")) {
            profiles.put("_updated_at", System.currentTimeMillis())
        }
        PairingStore.saveValue(context, "profiles", profiles.toString())
        ConnectionAccess.rememberProfiles(context, attempt, profiles)
        return profiles
    }

    @JvmStatic
    @JvmOverloads
    fun signup(context: Context, referral: String? = null): JSONObject {
        PairingStore.requireIdentityReadable(context)
        // The signup key is saved before the request, so a retry after a failed or interrupted
        // signup sends the same key.
        var key = PairingStore.loadValue(context, "h2-signup-key")
        if (key.isEmpty()) {
            val random = ByteArray(32)
            SecureRandom().nextBytes(random)
            key = Base64.encodeToString(random, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            PairingStore.saveValue(context, "h2-signup-key", key)
        }
        val payload = JSONObject().put("key", key)
        if (referral != null) payload.put("referral", referral)
        val response = try {
            // Called without a context, so the direct request is neither hardware-signed nor
            // passed to Trial24; the fallback call posts to the signup path on each node.
            post(CENTRAL, "https://service.example/s/tunnel/signup", payload)
        } catch (error: AccountError) {
            throw error
        } catch (ignored: IOException) {
            fallback(context, payload, "signup")
        }
        // getString throws when the reply has no subscription, and storeCabinet's require throws
        // IllegalArgumentException when the link fails nativeLink.
        val link = response.getString("subscription")
        storeCabinet(context, link, key)
        return response
    }

    @JvmStatic
    fun storeCabinet(context: Context, link: String, key: String) {
        require(nativeLink(link))
        // The key goes under both owner-key and h2-signup-key. Portal drafts and the support
        // download are cleared only when the cabinet link differs from the one stored before.
        val sameAccount = ownerSubscription(context) == link
        PairingStore.saveValue(context, "owner-key", key)
        PairingStore.saveValue(context, "h2-signup-key", key)
        PairingStore.saveValue(context, "owner-subscription", link)
        if (!sameAccount) for (name in arrayOf(
            "portal-account", "payment-draft", "support-draft", "support-download"
        )) PairingStore.saveValue(context, name, "")
    }

    @JvmStatic
    fun recoverCabinet(context: Context, link: String, code: String): JSONObject {
        if (!nativeLink(link)) throw IllegalArgumentException("Введите VPN-ссылку своего кабинета H2")
        val current = runCatching {
            JSONObject(PairingStore.loadValue(context, "cabinet-recovery-draft"))
        }.getOrNull()
        // A saved draft is reused only for the same link, so a retry after a failure resends the
        // same key and new_owner_key. The key is the 32 hex digits of a random UUID without
        // dashes.
        val draft = if (current != null && current.optString("subscription") == link) current else {
            val key = ByteArray(32).also(SecureRandom()::nextBytes)
            JSONObject().put("subscription", link)
                .put("key", UUID.randomUUID().toString().replace("-", ""))
                .put("new_owner_key", Base64.encodeToString(
                    key, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                )).also {
                    PairingStore.saveValue(context, "cabinet-recovery-draft", it.toString())
                }
        }
        // The code is added to a copy, so it is never written into the stored draft.
        val payload = JSONObject(draft.toString()).put("code", code)
        val response = portal(context, "owner-recover", payload, link)
        // Runs only after the portal call returned; the draft is then cleared and the role
        // switched to owner. A failure leaves the draft in place for the next try.
        storeCabinet(context, link, draft.getString("new_owner_key"))
        PairingStore.saveValue(context, "cabinet-recovery-draft", "")
        ClientRole.set(context, "owner")
        return response
    }

    private fun cabinetProof(context: Context, account: String, payload: JSONObject) {
        // Adds owner_key in place, and only when the request targets the owner's own cabinet link
        // and a key is stored.
        if (account != ownerSubscription(context)) return
        val ownerKey = PairingStore.loadValue(context, "owner-key")
        if (ownerKey.isNotEmpty()) payload.put("owner_key", ownerKey)
    }

    private fun hardwareBody(context: Context, payload: JSONObject, operation: String): JSONObject = try {
        HardwareBinding.sign(context, payload, operation)
    } catch (error: Exception) {
        // When signing fails while a hardware binding value is stored, the request stops with the
        // hardware_local reason, and as an AccountError it is not retried elsewhere. With no
        // stored binding, a copy flagged trial_binding_unavailable is sent instead.
        if (PairingStore.requireReadable(context, "h2-hardware-v1").isNotEmpty()) {
            throw AccountError(
                error.message ?: "Доступ привязан к другому устройству. " +
                    "Восстановите доступ по коду H2.",
                "hardware_local"
            )
        }
        JSONObject(payload.toString()).put("trial_binding_unavailable", true)
    }

    private fun post(
        client: OkHttpClient, url: String, payload: JSONObject,
        maximum: Int = 512 * 1024, context: Context? = null
    ): JSONObject {
        // The operation name is the path after /portal/ prefixed with portal/, or else the last
        // segment: a portal support-send URL gives portal/support-send, and an enroll URL gives
        // enroll.
        val operation = if (url.contains("/portal/")) {
            "portal/" + url.substringAfterLast("/portal/")
        } else url.substringAfterLast('/')
        // Signs only when a context is given and the payload carries an hwid; owner-recover is
        // always sent unsigned.
        val signedPayload = if (context == null || !payload.has("hwid") ||
            operation == "portal/owner-recover"
        ) payload else hardwareBody(context, payload, operation)
        val request = Request.Builder().url(url).header("Cache-Control", "no-store")
            .post(signedPayload.toString().toRequestBody(JSON)).build()
        client.newCall(request).execute().use { response ->
            val body = response.body ?: throw IOException("Сервер не ответил.")
            val output = ByteArrayOutputStream()
            val input = body.byteStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                // The size is checked before each write. With a 512 KiB limit (524288 bytes),
                // 522000 bytes already read plus a 4096-byte chunk makes 526096, which throws.
                if (output.size() + count > maximum) {
                    throw IOException("Ответ сервера слишком большой.")
                }
                output.write(buffer, 0, count)
            }
            val value = try {
                JSONObject(output.toString(StandardCharsets.UTF_8.name()))
            } catch (ignored: JSONException) {
                // A non-JSON body is a refusal only on 403, and then it has no reason; any other
                // status gives a plain IOException, which lets callers fall back.
                if (response.code == 403) {
                    throw AccountError("Сервер не подтвердил доступ. Повторите проверку в кабинете. Если ошибка сохраняется — напишите в Поддержку.")
                }
                throw IOException("Авторизация пока недоступна.")
            }
            // A JSON reply with 400, 403 or 422 becomes an AccountError carrying the server's
            // message and access_reason.
            if (response.code == 403 || response.code == 422 || response.code == 400) {
                throw AccountError(
                    value.optString("message", "Доступ отклонён."),
                    value.optString("access_reason")
                )
            }
            if (response.code != 200 && response.code != 202) {
                throw IOException("Авторизация пока недоступна.")
            }
            if (context != null) {
                // Receives the subscription from the unsigned payload, and only when the request
                // had a context.
                Trial24.remember(
                    context, value.optJSONObject("trial"), payload.optString("subscription")
                )
            }
            return value
        }
    }

    @JvmStatic
    fun portal(context: Context, action: String, data: JSONObject): JSONObject =
        portal(context, action, data, portalSubscription(context))

    @JvmStatic
    fun portal(
        context: Context, action: String, data: JSONObject, account: String
    ): JSONObject {
        // Actions outside this fixed set are refused before any network use.
        if (action !in setOf(
                "account", "client-sync", "payment-create", "payment-status", "support-history",
                "support-send", "tariff-select", "tariff-stop", "devices-list", "device-manage",
                "device-power-set", "device-tube-set", "tube-request", "tube-requests",
                "tube-decision", "recovery-code", "recovery-rotate", "owner-recover",
                "notices-read", "youtube-status", "youtube-set", "access-settings", "link-rotate",
                "diagnostic-list", "diagnostic-detail", "diagnostic-upload"
            )) throw IOException("Неизвестная операция")
        // An AccountError rather than an IOException, so callers do not try further endpoints for
        // a missing account.
        if (account.isEmpty()) throw AccountError("Создайте аккаунт или добавьте личную ссылку в кабинете")
        val payload = JSONObject(data.toString())
            .put("subscription", account)
            .put("hwid", hwid(context))
            .put("device_secret", deviceSecret(context))
            .apply {
                // Owner proof is left out for tariff-select, owner-recover and youtube- actions,
                // unless a youtube- request sets external.
                if (action != "tariff-select" && action != "owner-recover" &&
                    (!action.startsWith("youtube-") || data.optBoolean("external"))
                ) cabinetProof(context, account, this)
            }
        // Per-call timeout in seconds: 25 for tube-requests, 30 for payment-create, 7 for the
        // rest. It is reused below as the cap for each fallback endpoint.
        val timeout = when (action) {
            "tube-requests" -> 25L
            "payment-create" -> 30L
            else -> 7L
        }
        val directClient = CENTRAL.newBuilder().callTimeout(timeout, TimeUnit.SECONDS).build()
        try {
            return post(
                directClient, "https://service.example/s/tunnel/portal/$action", payload, context = context
            )
        } catch (error: AccountError) {
            throw error
        } catch (ignored: IOException) { }

        // Fall back to the paired node first, then to the bundled node list.
        val endpoints = LinkedHashMap<String, String>()
        // LinkedHashMap keeps the paired node's endpoints first and removes duplicates. A bundled
        // entry that repeats an endpoint replaces its pin but keeps its place. Any failure in
        // pairing, including no approved servers, is ignored. Note that pairing may save a new
        // selection as a side effect.
        try {
            val pairing = pairing(context, cached(context))
            if (!pairing.node.startsWith("pc-")) for (endpoint in pairing.endpoints) {
                endpoints[endpoint] = pairing.pin
            }
        } catch (ignored: Exception) { }
        context.assets.open("tunnel-nodes.json").use { input ->
            val binary = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                binary.write(buffer, 0, count)
            }
            val nodes = JSONObject(binary.toString(StandardCharsets.UTF_8.name()))
                .getJSONArray("nodes")
            for (nodeIndex in 0 until nodes.length()) {
                val node = nodes.getJSONObject(nodeIndex)
                val byProtocol = node.getJSONObject("endpoints")
                val keys = byProtocol.keys()
                while (keys.hasNext()) {
                    val values = byProtocol.getJSONArray(keys.next())
                    for (index in 0 until values.length()) {
                        endpoints[values.getString(index)] = node.getString("pin")
                    }
                }
            }
        }

        // 40 s in total across all endpoints, each call capped at min(remaining, action timeout):
        // a 7 s action with 3 s left gets 3 s. The loop also stops once the thread is interrupted.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(40)
        for ((endpoint, pin) in endpoints) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0 || Thread.currentThread().isInterrupted) break
            val client = pinned(pin).newBuilder()
                .callTimeout(
                    remaining.coerceAtMost(
                        TimeUnit.SECONDS.toNanos(timeout)
                    ), TimeUnit.NANOSECONDS
                ).build()
            try {
                return post(
                    client, "$endpoint/portal/$action", payload, context = context
                )
            } catch (error: AccountError) {
                throw error
            } catch (ignored: IOException) { }
        }
        // Reached when the budget ran out or every endpoint failed with a plain IOException.
        throw IOException("Кабинет пока недоступен. Повторите попытку.")
    }

    @JvmStatic
    fun supportFile(context: Context, messageId: Long, output: OutputStream) =
        supportFile(context, messageId, output, portalSubscription(context))

    @JvmStatic
    fun supportFile(
        context: Context, messageId: Long, output: OutputStream, account: String
    ) {
        // Attachments are requested only from the central URL, with no node fallback; the body is
        // always hardware-signed and includes owner proof when the account is the owner's.
        if (account.isEmpty()) throw IOException("Проверьте доступ")
        val payload = JSONObject().put("subscription", account)
            .put("hwid", hwid(context)).put("device_secret", deviceSecret(context))
            .put("message_id", messageId)
        cabinetProof(context, account, payload)
        val request = Request.Builder().url("https://service.example/s/tunnel/portal/support-file")
            .post(hardwareBody(
                context, payload, "portal/support-file"
            ).toString().toRequestBody(JSON)).build()
        // The 30-minute call limit and 120 s read timeout allow large downloads; the caller's
        // output stream is not closed here.
        CENTRAL.newBuilder().callTimeout(30, TimeUnit.MINUTES)
            .readTimeout(120, TimeUnit.SECONDS).build()
            .newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    var message = "Не удалось скачать вложение"
                    // Only up to 4096 bytes are peeked, and a JSON message in them replaces the
                    // default text.
                    val text = response.peekBody(4096).string()
                    try {
                        message = JSONObject(text)
                            .optString("message", message)
                    } catch (ignored: Exception) {}
                    throw IOException(message)
                }
                val body = response.body ?: throw IOException("Вложение пусто")
                SupportFile.copy(body, output)
            }
    }

    // Races all bundled node endpoints and returns the first successful answer.
    @JvmStatic
    private fun fallback(context: Context, payload: JSONObject, action: String = "enroll"): JSONObject {
        // Every endpoint of every protocol becomes one task, and the endpoints of a node share
        // that node's pinned client.
        val root = context.assets.open("tunnel-nodes.json").use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                output.write(buffer, 0, count)
            }
            JSONObject(output.toString(StandardCharsets.UTF_8.name()))
        }
        val nodes = root.getJSONArray("nodes")
        val tasks = ArrayList<Callable<JSONObject>>()
        for (nodeIndex in 0 until nodes.length()) {
            val node = nodes.getJSONObject(nodeIndex)
            val client = pinned(node.getString("pin"))
            val byProtocol = node.getJSONObject("endpoints")
            val keys = byProtocol.keys()
            while (keys.hasNext()) {
                val endpoints = byProtocol.getJSONArray(keys.next())
                for (endpointIndex in 0 until endpoints.length()) {
                    val endpoint = endpoints.getString(endpointIndex)
                    tasks.add(Callable { post(client, "$endpoint/$action", payload, context = context) })
                }
            }
        }
        // Six threads share all tasks, with an 18 s budget for them all. Replies are taken in the
        // order they finish, and the first success is returned. An AccountError cause is rethrown
        // at once, and other failures are skipped. When poll times out, the loop runs out on the
        // next check of the deadline.
        val executor = Executors.newFixedThreadPool(6)
        val completion = ExecutorCompletionService<JSONObject>(executor)
        val futures = ArrayList<Future<JSONObject>>()
        try {
            for (task in tasks) futures.add(completion.submit(task))
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(18)
            repeat(tasks.size) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) return@repeat
                val future = completion.poll(remaining, TimeUnit.NANOSECONDS)
                    ?: return@repeat
                try { return future.get() } catch (error: ExecutionException) {
                    val cause = error.cause
                    if (cause is AccountError) throw cause
                }
            }
            throw IOException("Не удалось связаться ни с одним сервером. Проверьте мобильную сеть.")
        } finally {
            // Whatever way the method exits, pending requests are cancelled with interrupts and
            // the pool is shut down, so no task keeps running after the answer.
            futures.forEach { it.cancel(true) }
            executor.shutdownNow()
        }
    }

    // Client that only trusts a server certificate whose SHA-256 hex digest equals the pin.
    @JvmStatic
    private fun pinned(pin: String): OkHttpClient {
        // Client certificates are always rejected. For the server, the lowercase hex SHA-256 of
        // the leaf certificate's DER encoding must equal the pin byte for byte (so a pin in
        // uppercase hex never matches), and the leaf must be within its validity dates. Any
        // failure is rethrown as one CertificateException.
        val manager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) { throw CertificateException() }
            override fun checkServerTrusted(chain: Array<out X509Certificate>, auth: String) {
                try {
                    if (chain.isEmpty()) throw GeneralSecurityException()
                    val digest = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                    val hex = digest.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
                    if (!MessageDigest.isEqual(hex.toByteArray(StandardCharsets.US_ASCII), pin.toByteArray(StandardCharsets.US_ASCII))) throw GeneralSecurityException()
                    chain[0].checkValidity()
                } catch (error: Exception) {
                    throw CertificateException("Сертификат сервера не совпал.")
                }
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(manager), null)
        // The 6 s call timeout is a default; portal replaces it with its own per-endpoint limit.
        return CENTRAL.newBuilder()
            .sslSocketFactory(context.socketFactory, manager)
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    fun rotateLink(context: Context): JSONObject {
        // Rotates whichever link the portal currently uses. When that link is empty, portal raises
        // an AccountError before any request is made.
        val source = portalSubscription(context)
        val current = runCatching {
            JSONObject(PairingStore.loadValue(context, "link-rotation-draft"))
        }.getOrNull()
        // A saved draft is reused for the same source link. new_owner_key keeps the stored owner
        // key when there is one and otherwise gets 32 fresh random bytes, so a retry sends
        // identical keys.
        val draft = if (current != null && current.optString("source") == source) current else {
            val ownerKey = PairingStore.loadValue(context, "owner-key").ifEmpty {
                val random = ByteArray(32).also(SecureRandom()::nextBytes)
                Base64.encodeToString(
                    random, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                )
            }
            JSONObject().put("source", source)
                .put("key", UUID.randomUUID().toString().replace("-", ""))
                .put("new_owner_key", ownerKey).also {
                    PairingStore.saveValue(context, "link-rotation-draft", it.toString())
                }
        }
        val response = portal(context, "link-rotate", draft, source)
        val newLink = response.getString("subscription")
        // After success, the new link becomes the cabinet link and the draft is cleared. The old
        // link gets an invalid_link notice, so devices still on it are told to reconnect.
        storeCabinet(context, newLink, draft.getString("new_owner_key"))
        PairingStore.saveValue(context, "link-rotation-draft", "")
        Subscriptions.accessNotice(
            context, source, "invalid_link",
            "Владелец сменил ссылку. Подключите устройство по новой VPN-ссылке."
        )
        return response
    }
}
