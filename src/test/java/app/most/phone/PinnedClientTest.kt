package app.most.phone

import java.security.MessageDigest
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinnedClientTest {
    /**
     * Having the IP address as a subject alternative name lets the certificate match a request to
     * 127.0.0.1.
     */
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start()
    }
    /**
     * The pin is the SHA-256 of the DER-encoded certificate, written as 64 lowercase hex digits.
     */
    private val pin = MessageDigest.getInstance("SHA-256").digest(certificate.certificate.encoded)
        .joinToString("") { "%02x".format(it) }

    @After fun stop() = server.shutdown()

    private fun get(pins: Map<String, String>) =
        PinnedClient.create(pins).newCall(Request.Builder().url("https://127.0.0.1:${server.port}/health").build()).execute()

    @Test fun serverMatchingThePinAnswers() {
        server.enqueue(MockResponse().setBody("ok"))
        // The endpoint may carry a path; only its host and port select the pin.
        get(mapOf("https://127.0.0.1:${server.port}/pc/node" to pin)).use { assertEquals("ok", it.body!!.string()) }
    }

    @Test fun serverWithAnotherCertificateOrPortFailsAsACertificateError() {
        // The first map gives a wrong pin for the right port, and the second gives the right pin
        // for another port; both must fail.
        for (pins in listOf(mapOf("https://127.0.0.1:${server.port}" to "0".repeat(64)), mapOf("https://127.0.0.1:1" to pin))) {
            val error = assertThrows(SSLException::class.java) { get(pins) }
            // The CertificateException may sit several causes deep, so the whole cause chain is
            // searched.
            assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it is CertificateException })
        }
    }
}
