/*
 * Sends one action to a control endpoint as a sealed request and returns the decrypted data object
 * from the reply. The asset overload only loads RSA public key bytes and passes them on. The other
 * encrypts a JSON envelope under a fresh AES-GCM key, wraps that key with RSA-OAEP and posts it
 * over a client from PinnedClient. It then decrypts the reply under a key derived from the same
 * AES key and maps the inner status to errors.
 */
package app.most.phone

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

import kotlin.jvm.JvmStatic

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object SealedControl {
    private fun bytes(value: String) = value.toByteArray(StandardCharsets.UTF_8)
    private fun encode(value: ByteArray): String = Base64.getEncoder().encodeToString(value)
    private fun decode(value: String): ByteArray = Base64.getDecoder().decode(value)

    @JvmStatic
    fun request(context: Context, url: String, pin: String, action: String, data: JSONObject): JSONObject {
        // Reads the whole asset in 1024-byte chunks until read returns -1, yielding the DER bytes
        // the other overload parses as an X.509 public key.
        val key = context.assets.open("h2-control.der").use { input ->
            ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) break
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        }
        return request(key, url, pin, action, data)
    }

    @JvmStatic
    fun request(publicBytes: ByteArray, url: String, pin: String, action: String, data: JSONObject): JSONObject {
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(publicBytes))
        // A fresh 32-byte key and 12-byte nonce per call avoid reusing a key and nonce pair; only
        // the RSA private key can unwrap the AES key, with OAEP using SHA-256 for digest and MGF1.
        val aesKey = ByteArray(32)
        val nonce = ByteArray(12)
        SecureRandom().apply { nextBytes(aesKey); nextBytes(nonce) }
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec(
                "SHA-256",
                "",
                MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT,
            ))
        }
        val inner = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, nonce))
            // The fixed associated data is not sent but is covered by the GCM tag, so decryption
            // succeeds only when the same string is supplied.
            updateAAD(bytes("H2 control request v1"))
        }
        // The envelope holds the current Unix time in seconds beside the action and data, and all
        // of it is encrypted.
        val envelope = JSONObject()
            .put("action", action)
            .put("", System.currentTimeMillis() / 1000)
            .put("data", data)
        val sealed = JSONObject()
            .put("", 1)
            .put("key", encode(rsa.doFinal(aesKey)))
            .put("nonce", encode(nonce))
            .put("body", encode(inner.doFinal(bytes(envelope.toString()))))
        val client = PinnedClient.create(
            Collections.singletonMap(url, pin),
        ).newBuilder()
            .callTimeout(
                if (action == "portal/payment-create") 30L else 7L,
                TimeUnit.SECONDS,
            )
            .build()
        val request = Request.Builder()
            .url("$url/sealed")
            .post(sealed.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body
                if (response.code != 200 || body == null) {
                    throw IOException("Прямой канал авторизации недоступен")
                }
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                body.byteStream().use { input ->
                    while (true) {
                        val count = input.read(buffer)
                        if (count == -1) break
                        // The check runs before each write, so a reply over 800,000 bytes fails
                        // with IOException rather than being fully buffered.
                        if (output.size() + count > 800_000) {
                            throw IOException("Ответ слишком большой")
                        }
                        output.write(buffer, 0, count)
                    }
                }
                val result = JSONObject(output.toString("UTF-8"))
                // The response key is SHA-256 over the 32 request key bytes followed by a fixed
                // label, so only this call's key opens the reply; the nonce must then be exactly
                // 12 bytes.
                val digest = MessageDigest.getInstance("SHA-256").apply { update(aesKey) }
                    .digest(bytes("H2 response key v1"))
                val responseNonce = decode(result.getString("nonce"))
                if (responseNonce.size != 12) throw GeneralSecurityException()
                val responseCipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(
                        Cipher.DECRYPT_MODE,
                        SecretKeySpec(digest, "AES"),
                        GCMParameterSpec(128, responseNonce),
                    )
                    updateAAD(bytes("H2 control response v1"))
                }
                // A tampered body or wrong key makes doFinal throw a GCM tag error, which reaches
                // the caller after the finally block.
                val opened = JSONObject(
                    String(responseCipher.doFinal(decode(result.getString("body"))), StandardCharsets.UTF_8),
                )
                val payload = opened.getJSONObject("data")
                val status = opened.getInt("status")
                // HTTP 200 only means a reply arrived; inner 400, 403 and 422 become AccountError,
                // any other code besides 200 and 202 becomes IOException, each with the server
                // message or a default.
                if (status == 400 || status == 403 || status == 422) {
                    throw TunnelAccount.AccountError(
                        payload.optString("message", "Доступ недоступен"),
                    )
                }
                if (status != 200 && status != 202) {
                    throw IOException(payload.optString("message", "Сервис временно недоступен"))
                }
                payload
            }
        } finally {
            // Runs on success and on every exception: the one-off client releases its connections
            // and threads, and the AES key is zeroed only here, after the response key was derived
            // from it.
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
            aesKey.fill(0)
        }
    }
}
