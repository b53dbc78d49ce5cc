/*
 * Binds access to an RSA key in Android Keystore and signs requests with it. ensure either creates
 * a key under a random alias and saves a JSON record (alias, key id, public key, device
 * fingerprint, level) in PairingStore under STATE, or checks that a saved record still matches the
 * fingerprint and the key the backend opens. signed runs ensure, builds a proof of operation,
 * time, nonce and key data, and signs a newline-joined message that includes a canonical digest of
 * the body. Backend lets another implementation replace Platform, which wraps the Keystore.
 * afterRecovery empties the record, so the next ensure makes a new key.
 */
package app.most.phone

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.math.BigDecimal
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAKeyGenParameterSpec
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Привязка доступа к аппаратному ключу устройства. */
object HardwareBinding {
    /**
     * PairingStore key for the saved binding record; an empty value means there is no binding, so
     * ensure creates one.
     */
    const val STATE = "h2-hardware-v1"
    const val CHANGED = "Доступ привязан к другому устройству. Восстановите доступ по коду H2."
    interface Key { val publicKey: JSONObject; val level: String; fun sign(message: ByteArray): ByteArray }

    /** Проверяет привязку к ключу устройства и создаёт её, если её ещё нет; уровень android-id допускается. */
    @JvmStatic fun check(context: Context) {
        // When no binding is saved yet, any failure is ignored, such as a refused Android id; once
        // a record exists, the same failure is rethrown.
        try {
            ensure(context, Platform(), fingerprint(context), true)
        } catch (error: Exception) {
            // Ошибка важна, только если привязка уже сохранена.
            if (PairingStore.requireReadable(context, STATE).isNotEmpty()) throw error
        }
    }

    /**
     * With create true the backend must make a new key under alias; with create false it only
     * opens an existing one.
     */
    fun interface Backend { @Throws(Exception::class) fun open(alias: String, create: Boolean): Key }

    /** Подписывает запрос ключом устройства; уровня android-id достаточно. */
    @JvmStatic fun sign(context: Context, body: JSONObject, operation: String): JSONObject =
        signed(context, body, operation, Platform(), fingerprint(context), System.currentTimeMillis() / 1000, true)

    /**
     * Synchronized on the object, as ensure is, so two callers cannot both find no record and
     * create two keys; now is in seconds and stamp is the device fingerprint.
     */
    @Synchronized @Throws(Exception::class)
    fun signed(
        context: Context, body: JSONObject, operation: String, backend: Backend,
        stamp: String, now: Long, allowFallback: Boolean,
    ): JSONObject {
        // Works on a copy, so the caller's body is not changed; the added field is part of what
        // gets signed.
        val signable = JSONObject(body.toString()).put("smf_connection_events", 1)
        val record = ensure(context, backend, stamp, allowFallback)
        val proof = JSONObject().put("v", 1).put("operation", operation).put("at", now)
        // 18 random bytes encode to exactly 24 URL-safe Base64 characters, so no padding is
        // involved.
        val nonce = ByteArray(18); SecureRandom().nextBytes(nonce)
        proof.put("nonce", encode(nonce)).put("public_key", record.getJSONObject("public_key"))
            .put("level", record.getString("level")).put("fingerprint", record.getString("fingerprint"))
        // The proof has no signature field yet when message reads it, so only the fields message
        // lists are covered.
        proof.put("signature", encode(backend.open(record.getString("alias"), false).sign(message(signable, proof))))
        // message removes smf_device before digesting the body, so a verifier can rebuild the same
        // bytes from this returned object.
        return JSONObject(signable.toString()).put("smf_device", proof)
    }

    /** Снимает сохранённую привязку после восстановления доступа. */
    @JvmStatic fun afterRecovery(context: Context) { PairingStore.saveValue(context, STATE, "") }

    /**
     * SHA-256 of the Android id with a fixed prefix, as 64 hex characters; ensure compares it with
     * the stored fingerprint.
     */
    private fun fingerprint(context: Context): String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (id.isNullOrBlank() || id == "9774d56d682e549c") throw IOException("Android не предоставил идентификатор устройства")
        return hash("SMF-ANDROID-ID-1:$id".toByteArray(Charsets.UTF_8))
    }

    @Synchronized @Throws(Exception::class)
    fun ensure(context: Context, backend: Backend, stamp: String, allowFallback: Boolean): JSONObject {
        val current = PairingStore.requireReadable(context, STATE)
        if (current.isNotEmpty()) {
            // A stored record that does not parse is reported with CHANGED, like any other
            // mismatch.
            val existing = try { JSONObject(current) } catch (error: Exception) { throw IOException(CHANGED, error) }
            if (existing.optInt("v") != 1 || existing.optString("fingerprint") != stamp) throw IOException(CHANGED)
            val opened = try { backend.open(existing.getString("alias"), false) }
                catch (error: Exception) { throw IOException(CHANGED, error) }
            // key_id is the canonical digest of the public key, so a different key under the same
            // alias, or a changed level, fails here.
            if (digest(opened.publicKey) != existing.optString("key_id") || opened.level != existing.optString("level")) {
                throw IOException(CHANGED)
            }
            // A caller that disallows fallback rejects an android-id key even when the binding
            // otherwise matches.
            if (!allowFallback && opened.level == "android-id") throw IOException("На устройстве нет защищённого аппаратного хранилища ключей")
            return existing
        }
        // The UUID without dashes gives 32 hex characters, so each new binding gets a fresh alias;
        // Platform.open refuses an alias that already exists.
        val alias = "H2.Device.v1." + UUID.randomUUID().toString().replace("-", "")
        val opened = backend.open(alias, true)
        if (!allowFallback && opened.level == "android-id") throw IOException("На устройстве нет защищённого аппаратного хранилища ключей")
        // Test signature before saving: a key that cannot sign throws here, and no record is
        // stored.
        opened.sign("SMF hardware binding initialization".toByteArray(Charsets.UTF_8))
        return JSONObject().put("v", 1).put("alias", alias).put("key_id", digest(opened.publicKey))
            .put("public_key", opened.publicKey).put("fingerprint", stamp).put("level", opened.level)
            .also { PairingStore.saveValue(context, STATE, it.toString()) }
    }

    fun encode(value: ByteArray): String = Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    /**
     * The mask keeps a byte such as -1 as "ff" instead of a sign-extended value, so every byte
     * gives exactly two digits.
     */
    fun hash(value: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it.toInt() and 255) }
    fun digest(value: Any?): String = hash(canonical(value).toByteArray(Charsets.UTF_8))
    /**
     * Eight lines joined by newline: a fixed tag, operation, time, nonce, public key digest,
     * level, fingerprint and body digest.
     */
    fun message(body: JSONObject, proof: JSONObject): ByteArray = listOf(
        "SMF-HARDWARE-1", proof.getString("operation"), proof.getLong("at").toString(), proof.getString("nonce"),
        digest(proof.getJSONObject("public_key")), proof.getString("level"), proof.getString("fingerprint"),
        digest(JSONObject(body.toString()).apply { remove("smf_device") }),
    ).joinToString("\n").toByteArray(Charsets.UTF_8)

    /**
     * Sorted keys and no spaces make equal JSON produce equal digests whatever the key order.
     * Numbers go through BigDecimal with trailing zeros stripped, so 2.50 and 2.5 both give "2.5",
     * and 100.0 gives "100" through toPlainString.
     */
    fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is Boolean -> value.toString()
        is Number -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        is String -> "\"" + buildString { value.forEach {
            append(when (it) {
                '\\' -> "\\\\"; '"' -> "\\\""; '\b' -> "\\b"; '\u000C' -> "\\f"
                '\n' -> "\\n"; '\r' -> "\\r"; '\t' -> "\\t"
                else -> if (it.code < 32) "\\u%04x".format(it.code) else it
            })
        } } + "\""
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            canonical(it) + ":" + canonical(value.get(it))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        else -> throw IOException("Неподдерживаемые данные запроса")
    }

    /** Ключ и сертификат покидают Android Keystore только как публичные данные. */
    class Platform : Backend {
        override fun open(alias: String, create: Boolean): Key {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (create) {
                if (store.containsAlias(alias)) throw IOException("Ключ устройства уже существует")
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
                    initialize(KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setUserAuthenticationRequired(false).build())
                    generateKeyPair()
                }
            }
            // Read with no password; a missing entry or one that is not a private key is treated
            // as a changed device.
            val privateKey = store.getKey(alias, null) as? PrivateKey
                ?: throw IOException(CHANGED)
            val certificatePublic = store.getCertificate(alias)?.publicKey as? RSAPublicKey
                ?: throw IOException(CHANGED)
            // The value named publicKey is the KeyInfo of the private key, used only to read its
            // security level.
            val publicKey = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
                .getKeySpec(privateKey, KeyInfo::class.java)
            // From API 31 only TEE or StrongBox counts as secure; earlier versions use
            // isInsideSecureHardware.
            val secure = if (Build.VERSION.SDK_INT >= 31) publicKey.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || publicKey.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
                else @Suppress("DEPRECATION") publicKey.isInsideSecureHardware
            // StrongBox can only be reported from API 31. A key outside secure hardware still
            // signs, but it is labelled "android-id".
            val level = when {
                Build.VERSION.SDK_INT >= 31 && publicKey.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                secure -> "tee"
                else -> "android-id"
            }
            // BigInteger.toByteArray adds a zero sign byte when the top bit is set, giving 257
            // bytes for a 2048-bit modulus, which is trimmed to 256.
            val modulus = certificatePublic.modulus.toByteArray().let {
                if (it.size == 257 && it[0].toInt() == 0) it.copyOfRange(1, it.size) else it
            }
            // Only a 256-byte modulus with exponent 65537 passes, which lets the JWK below use a
            // fixed "e".
            if (modulus.size != 256 || certificatePublic.publicExponent != RSAKeyGenParameterSpec.F4) throw IOException("Неверный ключ устройства")
            return object : Key {
                // "AQAB" is the standard Base64url form of 65537 in JWK.
                override val publicKey = JSONObject().put("kty", "RSA").put("e", "AQAB")
                    .put("n", encode(modulus))
                override val level = level
                override fun sign(message: ByteArray): ByteArray =
                    Signature.getInstance("SHA256withRSA").run { initSign(privateKey); update(message); sign() }
            }
        }
    }
}
