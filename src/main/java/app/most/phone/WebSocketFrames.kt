/*
 * Carries binary frames over a WebSocket to the tunnel/stream path of the base URL. It proves
 * pairing with an HMAC-SHA256 of a random nonce and, when one is set, a bearer token. open blocks
 * until the listener reports open, closing or failure. After that, callbacks feed inbound frames
 * into a bounded queue that receive drains, and send waits on OkHttp's outbound backlog. Caller
 * threads, the listener and a shared scheduler share volatile state. ended is set and never
 * cleared, so an instance serves one connection and open must come before send or receive.
 */
package app.most.phone

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

class WebSocketFrames(private val pairing: Pairing) : AutoCloseable {
    /**
     * onMessage waits while this queue holds 32 frames, so a slow receive delays delivery instead
     * of dropping frames.
     */
    private val incoming = ArrayBlockingQueue<ByteArray>(32)
    /**
     * Released by open, closing, closed, failure or close, so open's wait ends on whichever comes
     * first; extra countDown calls have no effect.
     */
    private val opened = CountDownLatch(1)
    @Volatile private var ended = false
    @Volatile private var failure: IOException? = null
    @Volatile private var websocket: WebSocket? = null
    /**
     * HTTP status of a failed upgrade, or 0 when there was no response; 401 or 403 makes open
     * throw AccessDenied.
     */
    @Volatile private var rejection = 0
    /**
     * Token last sent to the server; the renewal task compares it with the pairing's current token
     * to notice a change.
     */
    private var lastAccess = ""
    @Volatile private var renewal: ScheduledFuture<*>? = null

    fun open(http: OkHttpClient, base: String) {
        // The server checks an HMAC of a fresh nonce keyed with the pairing secret.
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes).hex()
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(pairing.secret, "HmacSHA256"))
        }
        // The signed text is "MOST3-STREAM:" followed by the 64 hex characters of the 32-byte
        // nonce.
        val proof = mac.doFinal("MOST3-STREAM:$nonce".toByteArray(StandardCharsets.US_ASCII)).hex()
        val request = Request.Builder()
            .url("$base/tunnel/stream")
            .header("X-Most-Nonce", nonce)
            .header("X-Most-Proof", proof)
            .header("Cache-Control", "no-store")
        lastAccess = pairing.accessToken
        if (lastAccess.isNotEmpty()) request.header("Authorization", "Bearer $lastAccess")
        // The derived client pings every 20 seconds and drops the whole-call timeout, which would
        // otherwise cut off a long-lived stream.
        websocket = http.newBuilder()
            .pingInterval(20, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build()
            .newWebSocket(request.build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                opened.countDown()
                // close may have run before the upgrade finished, so the socket is cancelled here
                // rather than left open.
                if (ended) ws.cancel()
            }

            override fun onMessage(ws: WebSocket, data: ByteString) {
                // An empty or oversized frame ends the whole stream instead of being skipped.
                if (data.size !in 1..FRAME_LIMIT) return fail(IOException("Invalid stream frame"))
                try {
                    val frame = data.toByteArray()
                    // Retries in 200 ms steps so a full queue keeps waiting but notices ended
                    // within one step; once ended, the frame is discarded.
                    while (!ended && !incoming.offer(frame, 200, TimeUnit.MILLISECONDS)) Unit
                } catch (error: InterruptedException) {
                    Thread.currentThread().interrupt()
                    fail(IOException("Stream interrupted", error))
                }
            }

            override fun onMessage(ws: WebSocket, data: String) {
                fail(IOException("Invalid stream response"))
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                ended = true
                // Echoes the peer's code to complete the close handshake.
                ws.close(code, null)
                opened.countDown()
                cancelRenewal()
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                ended = true
                opened.countDown()
                cancelRenewal()
            }

            override fun onFailure(ws: WebSocket, error: Throwable, response: Response?) {
                rejection = response?.code ?: 0
                failure = IOException("Stream connection failed", error)
                ended = true
                opened.countDown()
                cancelRenewal()
            }
        })
        // On timeout, close cancels the pending socket so a late onOpen cannot leave it running.
        if (!opened.await(8, TimeUnit.SECONDS)) {
            close()
            throw IOException("Stream opening timed out")
        }
        if (ended) {
            if (rejection == 401 || rejection == 403) throw AccessDenied()
            throw failure ?: EOFException("Stream closed")
        }
        if (lastAccess.isNotEmpty()) {
            // Pushes a refreshed access token over the open stream whenever it changes.
            renewal = RENEWALS.scheduleWithFixedDelay({
                val ws = websocket
                val access = pairing.accessToken
                if (ended || ws == null || access == lastAccess) return@scheduleWithFixedDelay
                // lastAccess advances only when OkHttp accepts the text frame; a false return
                // means the socket is closing or its queue is full, and the stream is ended.
                if (ws.send("MOST3-AUTH:$access")) lastAccess = access
                else fail(IOException("Grant renewal failed"))
            }, 1, 1, TimeUnit.SECONDS)
            // Covers the stream ending before renewal was assigned, when cancelRenewal found
            // nothing to cancel.
            if (ended) cancelRenewal()
        }
    }

    fun send(data: ByteArray) {
        if (data.size !in 1..FRAME_LIMIT) throw IOException("Invalid stream frame")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        val ws = websocket
        // Waits in 5 ms steps while this frame would push unsent bytes past 256 KiB. For example,
        // 240 KiB queued plus a 20 KiB frame gives 260 KiB, so the caller sleeps until the backlog
        // drains or 15 s pass.
        while (!ended && ws != null && ws.queueSize() + data.size > SEND_LIMIT) {
            if (System.nanoTime() > deadline) {
                fail(IOException("Stream write timed out"))
                break
            }
            try {
                Thread.sleep(5)
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
        }
        // After a write timeout, ended is already set, so this throws the stored timeout error.
        if (ended || ws == null || !ws.send(data.toByteString())) {
            throw failure ?: EOFException("Stream closed")
        }
    }

    fun receive(timeoutMillis: Long): ByteArray {
        // A timeout of zero or less waits with no limit.
        val deadline = if (timeoutMillis > 0) System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis) else Long.MAX_VALUE
        while (true) try {
            incoming.poll(200, TimeUnit.MILLISECONDS)?.let { return it }
            if (ended) throw failure ?: EOFException("Stream closed")
            // A frame that arrives in time is returned before any check. ended is tested first, so
            // a closed stream reports its cause rather than a timeout.
            if (System.nanoTime() > deadline) throw SocketTimeoutException("Stream handshake timed out")
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException()
        }
    }

    /**
     * Records the cause before closing, so later send and receive calls throw it instead of a
     * plain EOF.
     */
    private fun fail(error: IOException) {
        failure = error
        close()
    }

    private fun cancelRenewal() {
        // Passing false lets a renewal run already in progress finish its send.
        renewal?.cancel(false)
    }

    override fun close() {
        ended = true
        opened.countDown()
        cancelRenewal()
        // cancel drops the socket without a close handshake and discards any queued outbound
        // frames.
        websocket?.cancel()
    }

    class AccessDenied : IOException("Доступ устройства недействителен [STREAM/ACCESS]")

    companion object {
        private const val FRAME_LIMIT = 32 * 1024 + 24
        private const val SEND_LIMIT = 256 * 1024
        /**
         * One daemon thread serves every instance's renewal task and does not keep the process
         * alive.
         */
        private val RENEWALS: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "H2-stream-grants").apply { isDaemon = true }
        }

        @JvmStatic
        private fun ByteArray.hex(): String = buildString {
            for (byte in this@hex) append(String.format(Locale.ROOT, "%02x", byte.toInt() and 0xff))
        }
    }
}
