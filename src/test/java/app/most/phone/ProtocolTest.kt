/*
 * Checks how Pairing parses a pairing code, and checks Protocol's proofs and framed encryption. A
 * code is JSON written as unpadded URL-safe Base64. code() builds a valid one and lets a test
 * change single fields. Frames are tried in both directions between a client and a server built
 * from the same secret, salt and nonce.
 */
package app.most.phone

import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    /**
     * Fixed inputs keep every run the same; the secret's bytes run from 0 to 31.
     */
    private val secret = ByteArray(32) { it.toByte() }
    private val salt = ByteArray(32) { 7 }
    private val nonce = ByteArray(32) { 9 }

    private fun code(change: JSONObject.() -> Unit = {}) = Base64.getUrlEncoder().withoutPadding().encodeToString(
        JSONObject().put("node", "n1").put("device", "d1").put("url", "https://127.0.0.1:8443")
            .put("pin", "ab".repeat(32)).put("endpoints", JSONArray().put("https://127.0.0.1:8443"))
            .put("secret", Base64.getUrlEncoder().withoutPadding().encodeToString(secret))
            .put("token", "t").apply(change).toString().toByteArray()
    )

    @Test fun codeParsesAndBadInputThrows() {
        val pairing = Pairing(code())
        assertEquals("n1", pairing.node)
        assertEquals(mapOf("https://127.0.0.1:8443" to "ab".repeat(32)), pairing.endpointPins)
        assertArrayEquals(secret, pairing.secret)
        // Each bad code changes one field of the valid one: an uppercase pin, a plain http url, no
        // endpoints, or a replaced secret. They sit alongside input that is empty or is not
        // Base64.
        for (bad in listOf("", "not base64!", code { put("pin", "AB".repeat(32)) }, code { put("url", "http://127.0.0.1") },
            code { put("endpoints", JSONArray()) }, code { put("secret", "c2hvcnQ") })) {
            assertThrows(bad, Exception::class.java) { Pairing(bad) }
        }
    }

    @Test fun proofsAgreeOnlyForTheSameSecretAndRole() {
        val client = Protocol.proof(secret, "client", salt, nonce)
        // copyOf shows that proofs agree on the secret's content, not on being the same array.
        assertTrue(MessageDigest.isEqual(client, Protocol.proof(secret.copyOf(), "client", salt, nonce)))
        assertFalse(MessageDigest.isEqual(client, Protocol.proof(secret, "server", salt, nonce)))
        assertFalse(MessageDigest.isEqual(client, Protocol.proof(ByteArray(32), "client", salt, nonce)))
    }

    @Test fun framesRoundTripBetweenClientAndServer() {
        val client = Protocol(secret, salt, nonce)
        val server = Protocol(secret, salt, nonce, server = true)
        val empty = client.encrypt(ByteArray(0))
        // Every frame adds 24 bytes to its payload: an empty payload gives 24 bytes, and 32,768
        // bytes give 32,792.
        assertEquals(24, empty.size)
        assertArrayEquals(ByteArray(0), server.decrypt(empty))
        val full = ByteArray(32_768) { it.toByte() }
        val frame = server.encrypt(full)
        assertEquals(32_792, frame.size)
        assertArrayEquals(full, client.decrypt(frame))
    }

    @Test fun tamperedReplayedOrMisdirectedFramesFail() {
        val client = Protocol(secret, salt, nonce)
        val server = Protocol(secret, salt, nonce, server = true)
        val frame = client.encrypt("hello".toByteArray())
        // Raising the last byte by one gives a frame that must fail its check.
        val tampered = frame.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(IOException::class.java) { server.decrypt(tampered) }
        // A second client cannot read a client's frame, so a frame is readable only by the other
        // role.
        assertThrows(IOException::class.java) { Protocol(secret, salt, nonce).decrypt(frame) }
        // The tampered attempt did not stop the server from reading the genuine frame, but reading
        // that frame a second time fails as a replay.
        assertArrayEquals("hello".toByteArray(), server.decrypt(frame))
        assertThrows(IOException::class.java) { server.decrypt(frame) }
    }
}
