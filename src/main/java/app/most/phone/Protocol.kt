package app.most.phone

import java.io.IOException
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The bridge's frame cipher. Each direction has its own AES-256-GCM key derived from the pairing
 * secret, the server's salt and the client's nonce. A frame is an 8-byte counter followed by the
 * ciphertext and its 16-byte tag; counters must arrive in order, so a replayed, reordered or
 * altered frame fails.
 */
class Protocol @JvmOverloads constructor(
    secret: ByteArray, salt: ByteArray, clientNonce: ByteArray, server: Boolean = false
) {
    private val sendKey = SecretKeySpec(derive(secret, if (server) "server" else "client", salt, clientNonce), "AES")
    private val receiveKey = SecretKeySpec(derive(secret, if (server) "client" else "server", salt, clientNonce), "AES")
    private var sent = 0L
    private var received = 0L

    @Synchronized
    fun encrypt(data: ByteArray): ByteArray {
        require(data.size <= MAX_PLAIN) { "frame too large" }
        val counter = ByteBuffer.allocate(8).putLong(sent++).array()
        return concat(counter, cipher(Cipher.ENCRYPT_MODE, sendKey, counter).doFinal(data))
    }

    @Synchronized
    fun decrypt(frame: ByteArray): ByteArray {
        if (frame.size < OVERHEAD || frame.size > MAX_PLAIN + OVERHEAD) throw IOException("Неверный размер пакета")
        val counter = frame.copyOf(8)
        if (ByteBuffer.wrap(counter).long != received) throw IOException("Нарушена последовательность пакетов")
        val plain = try {
            cipher(Cipher.DECRYPT_MODE, receiveKey, counter).doFinal(frame, 8, frame.size - 8)
        } catch (error: Exception) {
            throw IOException("Пакет повреждён", error)
        }
        received++
        return plain
    }

    private fun cipher(mode: Int, key: SecretKeySpec, counter: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(128, ByteArray(4) + counter))
            updateAAD(counter)
        }

    companion object {
        @JvmField val MAGIC = "MOST3".toByteArray(Charsets.US_ASCII)
        const val MAX_PLAIN = 32_768
        const val OVERHEAD = 24

        /** HMAC-SHA256 over the role, the salt and the nonce: proves the secret without sending it. */
        @JvmStatic
        fun proof(secret: ByteArray, role: String, salt: ByteArray, nonce: ByteArray): ByteArray =
            hmac(secret, concat("MOST3-PROOF:$role:".toByteArray(Charsets.US_ASCII), concat(salt, nonce)))

        @JvmStatic
        fun concat(a: ByteArray, b: ByteArray): ByteArray = a + b

        private fun derive(secret: ByteArray, direction: String, salt: ByteArray, nonce: ByteArray) =
            hmac(secret, concat("MOST3-KEY:$direction:".toByteArray(Charsets.US_ASCII), concat(salt, nonce)))

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
    }
}
