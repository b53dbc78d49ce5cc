/*
 * Carries an authenticated, encrypted byte tunnel for a local socket, either over a
 * WebSocketFrames stream or, when that cannot open, over HTTP polling of /tunnel paths.
 * authenticate must run first: it picks the transport, reads the server challenge, exchanges
 * proofs built from pairing.secret and creates the Protocol cipher that send, verifyExchange,
 * startReceiving and input all dereference with !!. Outgoing frames pass through sendFrame and
 * incoming ones through receive; both use the stream when present and otherwise go through
 * request, which holds endpoint rotation, retries and status handling. The closed flag is shared
 * by every loop, and close runs its teardown only once.
 */
package app.most.phone

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class HttpBridgeConnection(
    private val pairing: Pairing,
    private val http: OkHttpClient,
    private val ports: EndpointPool,
    private val socket: Socket?,
    private val progress: Consumer<String>?,
) : AutoCloseable {
    /**
     * In-flight HTTP calls, so close can cancel them; request adds each call before executing it
     * and removes it in finally.
     */
    private val calls = ConcurrentHashMap.newKeySet<Call>()
    private val closed = AtomicBoolean()
    private val received = ArrayDeque<ByteArray>()

    /**
     * Polling session id set by openPolling; it stays null on the stream transport, and close
     * sends a DELETE only when it is set.
     */
    @Volatile private var session: String? = null
    @Volatile private var streaming: WebSocketFrames? = null
    private var cipher: Protocol? = null
    /**
     * Value of X-Most-Sequence for the next upload; it advances only after an upload request
     * returns.
     */
    private var uploaded = 0L
    /**
     * Number of the last polling batch fully parsed; each new batch must be exactly one higher.
     */
    private var acknowledged = 0L
    /**
     * Set by verifyExchange; it switches the argument receive passes to the stream from 12_000 to
     * 0.
     */
    private var verified = false

    val isStreaming: Boolean get() = streaming != null

    fun authenticate() {
        // An empty exclusion set lets the pool offer any endpoint.
        val first = ports.next(LinkedHashSet())
        if (ports.tryStream(first)) {
            val stream = WebSocketFrames(pairing).also { streaming = it }
            try {
                if (closed.get()) throw EOFException()
                stream.open(http, first)
            } catch (error: WebSocketFrames.AccessDenied) {
                stream.close()
                throw error
            } catch (error: Exception) {
                stream.close()
                streaming = null
                if (closed.get() || Thread.currentThread().isInterrupted) throw error
                ports.streamFailed(first)
            }
        }
        if (streaming == null) openPolling()
        // The challenge is 5 magic bytes followed by a 32-byte salt, hence 37 bytes in total; a
        // null here throws.
        val challenge = receive()!!
        if (challenge.size != 37 || !challenge.copyOf(5).contentEquals(Protocol.MAGIC)) {
            throw IOException("Неверный протокол сервера [HTTPS/PROTOCOL]")
        }
        val salt = challenge.copyOfRange(5, 37)
        // A fresh client nonce goes into both proofs, so the server proof checked below is tied to
        // this handshake's salt and nonce.
        val clientNonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val clientProof = Protocol.proof(pairing.secret, "client", salt, clientNonce)
        sendFrame(Protocol.concat(clientNonce, clientProof))
        // A missing reply becomes an empty array, which cannot equal the expected proof; isEqual
        // compares in constant time.
        val serverProof = receive() ?: ByteArray(0)
        val expected = Protocol.proof(pairing.secret, "server", salt, clientNonce)
        if (!MessageDigest.isEqual(serverProof, expected)) {
            throw IOException("Сервер отклонил ключ подключения [HTTPS/KEY]")
        }
        // The cipher exists only once the server has proved knowledge of the same secret.
        cipher = Protocol(pairing.secret, salt, clientNonce)
        tell(
            if (streaming != null) "Постоянный защищённый канал работает"
            else "Резервный канал HTTPS работает"
        )
    }

    private fun openPolling() {
        val nonce = ByteArray(32)
        SecureRandom().nextBytes(nonce)
        // nonceText is sent in X-Most-Nonce and also signed in the MAC message, so the server can
        // recompute X-Most-Proof from the shared secret.
        val nonceText = nonce.joinToString("") { "".format(Locale.ROOT, it.toInt() and 0xff) }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pairing.secret, "HmacSHA256"))
        val proof = mac.doFinal("MOST2-OPEN:$nonceText".toByteArray(Charsets.US_ASCII))
            .joinToString("") { "".format(Locale.ROOT, it.toInt() and 0xff) }
        val headers = hashMapOf("X-Most-Nonce" to nonceText, "X-Most-Proof" to proof)
        // The body is capped at 128 bytes, and it must match the pattern before use because it
        // becomes part of every later URL path.
        val response = request("/tunnel", ByteArray(0), headers, 128).body
            .toString(Charsets.US_ASCII)
        if (!Regex("").matches(response)) {
            throw IOException("Неверный ответ сервера [HTTPS/SESSION]")
        }
        session = response
    }

    fun verifyExchange() {
        // An encrypted empty payload must come back as an encrypted empty payload, which checks
        // the cipher in both directions before verified is set.
        send(ByteArray(0))
        val confirmation = cipher!!.decrypt(receive() ?: throw EOFException())
        if (!confirmation.contentEquals(ByteArray(0))) {
            throw IOException("Не прошла проверка передачи данных [HTTPS/DATA]")
        }
        tell("Передача данных в обе стороны проверена")
        verified = true
    }

    fun startReceiving(workers: ExecutorService) {
        // Pumps decrypted frames into the socket; any exception, EOF included, ends the loop
        // silently, and finally closes the whole connection.
        workers.execute {
            try {
                while (!closed.get()) {
                    socket!!.getOutputStream().write(cipher!!.decrypt(receive() ?: throw EOFException()))
                }
            } catch (_: Exception) {
            } finally {
                close()
            }
        }
    }

    /**
     * Synchronized so concurrent senders cannot interleave frames or upload sequence numbers.
     */
    @Synchronized
    fun send(data: ByteArray) {
        sendFrame(cipher!!.encrypt(data))
    }

    /**
     * Stream view of incoming data; bytes and offset keep the rest of the current decrypted frame
     * between reads.
     */
    fun input(): InputStream = object : InputStream() {
        private var bytes = ByteArray(0)
        private var offset = 0
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }
        override fun read(target: ByteArray, start: Int, length: Int): Int {
            if (length == 0) return 0
            // Loops because a decrypted frame may be empty, as in verifyExchange, so it keeps
            // fetching until there is data; EOF maps to -1 and other errors are wrapped.
            while (offset == bytes.size) {
                try {
                    bytes = cipher!!.decrypt(receive() ?: throw EOFException())
                    offset = 0
                } catch (_: EOFException) {
                    return -1
                } catch (error: Exception) {
                    throw IOException("VPN stream interrupted", error)
                }
            }
            // Example: a 100-byte frame read with length 64 returns 64, the next call returns 36,
            // and the call after that decrypts a new frame.
            val count = minOf(length, bytes.size - offset)
            System.arraycopy(bytes, offset, target, start, count)
            offset += count
            return count
        }
    }

    private fun sendFrame(data: ByteArray) {
        // The stream path returns early and leaves the upload counter untouched.
        streaming?.let { it.send(data); return }
        // maximum = 0 makes any non-empty reply body fail with the size error, so uploads expect
        // an empty answer.
        request(
            "/tunnel/$session",
            data,
            mapOf("X-Most-Sequence" to uploaded.toString()),
            maximum = 0,
        )
        // Retries inside request reuse the same sequence number, because the counter moves only
        // after request returns.
        uploaded++
    }

    private fun receive(): ByteArray? {
        streaming?.let { return it.receive(if (verified) 0 else 12_000) }
        // An empty body means no data yet, so the loop polls again; empty replies report batch 0
        // but are skipped before the sequence check.
        while (received.isEmpty()) {
            val reply = request(
                "/tunnel/$session/down",
                upload = null,
                headers = mapOf("" to acknowledged.toString()),
                maximum = 262_368,
            )
            if (reply.body.isEmpty()) continue
            // Example: with acknowledged 4, only batch 5 is accepted; a repeated 4 or a jump to 6
            // throws.
            if (reply.batch != acknowledged + 1) {
                throw IOException("Нарушена последовательность пакетов [HTTPS/SEQUENCE]")
            }
            // A batch is a series of frames, each prefixed with its length as a 4-byte int.
            val input = DataInputStream(ByteArrayInputStream(reply.body))
            // Each length must lie in 1..32_792 and fit in the bytes left, and at most 8 frames
            // may be queued, so the check before each add rejects a ninth frame.
            while (input.available() > 0) {
                val length = input.readInt()
                if (
                    length !in 1..32_792 ||
                    length > input.available() ||
                    received.size >= 8
                ) {
                    throw IOException("Неверный размер пакета [HTTPS/FRAME]")
                }
                val item = ByteArray(length)
                input.readFully(item)
                received.add(item)
            }
            // Updated only after the whole batch parsed, so a rejected batch is never
            // acknowledged.
            acknowledged = reply.batch
        }
        return received.removeFirst()
    }

    /**
     * Returns the body, capped at maximum bytes, and the X-Most-Batch number, trying up to 5
     * times.
     */
    private fun request(
        path: String,
        upload: ByteArray?,
        headers: Map<String, String>,
        maximum: Int,
    ): Reply {
        var last: IOException? = null
        // Endpoints that failed during this call are excluded from later attempts of the same
        // call.
        val skipped = HashSet<String>()
        var attempt = 0
        // Retries on busy answers and on broken ports, skipping ports that already failed.
        while (attempt < 5 && !closed.get()) {
            val endpoint = try {
                // When the pool has nothing left, the earlier failure is thrown instead, if there
                // was one.
                ports.next(skipped)
            } catch (error: IOException) {
                throw last ?: error
            }
            val builder = Request.Builder().url(endpoint + path).header("Cache-Control", "no-store")
            if (pairing.accessToken.isNotEmpty()) {
                builder.header("Authorization", "Bearer ${pairing.accessToken}")
            }
            headers.forEach { (name, value) -> builder.header(name, value) }
            upload?.let { builder.post(it.toRequestBody(BINARY)) }
            val call = http.newCall(builder.build())
            calls += call
            // Covers a close that ran between the loop check and registering the call, which its
            // cancel loop would have missed.
            if (closed.get()) call.cancel()
            try {
                call.execute().use { response ->
                    when {
                        // TerminalError is an IOException but is rethrown below before the retry
                        // branch, so these codes never retry or mark the endpoint as failed.
                        response.code == 401 || response.code == 403 -> throw TerminalError(
                            "Доступ устройства недействителен. Проверьте подписку и блокировки [HTTPS/ACCESS]"
                        )
                        response.code == 410 || response.code == 404 -> throw TerminalError(
                            "Канал закрыт компьютером [HTTPS/CLOSED]"
                        )
                        // Busy replies wait 150 ms and use up an attempt without excluding the
                        // endpoint; an interrupt restores the flag and ends as EOF.
                        response.code == 409 || response.code == 503 -> {
                            last = IOException("Компьютер занят обработкой пакета [HTTPS/BUSY]")
                            try {
                                Thread.sleep(150L)
                            } catch (error: InterruptedException) {
                                Thread.currentThread().interrupt()
                                throw EOFException()
                            }
                        }
                        !response.isSuccessful -> throw TerminalError(
                            "Ошибка HTTPS [HTTP/${response.code}]"
                        )
                        response.code == 204 || response.body == null -> {
                            return Reply(ByteArray(0), 0L)
                        }
                        else -> {
                            val output = ByteArrayOutputStream()
                            val stream = response.body!!.byteStream()
                            val block = ByteArray(8192)
                            while (true) {
                                val count = stream.read(block)
                                if (count == -1) break
                                // Example: with maximum 128, after 120 bytes a read of 16 gives
                                // 136 and fails.
                                if (output.size() + count > maximum) {
                                    throw TerminalError("Ответ слишком большой [HTTPS/SIZE]")
                                }
                                output.write(block, 0, count)
                            }
                            val batch = try {
                                // A missing header counts as batch 0.
                                response.header("X-Most-Batch", "0").orEmpty().toLong()
                            } catch (_: NumberFormatException) {
                                throw TerminalError("Неверный номер пакета [HTTPS/SEQUENCE]")
                            }
                            return Reply(output.toByteArray(), batch)
                        }
                    }
                }
            } catch (error: TerminalError) {
                throw error
            } catch (error: IOException) {
                if (closed.get()) {
                    throw EOFException("Канал закрыт [HTTPS/CLOSED]")
                }
                ports.failed(endpoint)
                skipped += endpoint
                last = IOException(
                    when (error) {
                        is InterruptedIOException -> "Порт не ответил вовремя [HTTPS/TIMEOUT]"
                        else -> "Соединение с портом прервалось [HTTPS/CONNECTION]"
                    }
                )
            } finally {
                calls.remove(call)
            }
            attempt++
        }
        // Reached after 5 attempts or on close; it throws the last recorded reason.
        throw last ?: EOFException("Подключение закрыто [HTTPS/CLOSED]")
    }

    private fun tell(value: String) {
        progress?.accept(value)
    }

    override fun close() {
        // compareAndSet lets only the first caller run the teardown.
        if (!closed.compareAndSet(false, true)) return
        streaming?.close()
        calls.forEach(Call::cancel)
        socket?.let { active ->
            try {
                active.close()
            } catch (_: IOException) {
            }
        }
        // A fire-and-forget DELETE of the polling session, with a 2-second call timeout; its
        // failures are ignored and its response is closed.
        session?.let { active ->
            try {
                val endpoint = ports.next(LinkedHashSet())
                val builder = Request.Builder().url("$endpoint/tunnel/$active").delete()
                if (pairing.accessToken.isNotEmpty()) {
                    builder.header("Authorization", "Bearer ${pairing.accessToken}")
                }
                http.newBuilder()
                    .callTimeout(2, TimeUnit.SECONDS)
                    .build()
                    .newCall(builder.build())
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, error: IOException) = Unit

                        override fun onResponse(call: Call, response: Response) {
                            response.close()
                        }
                    })
            } catch (_: RuntimeException) {
            } catch (_: IOException) {
            }
        }
    }

    /**
     * Reply body plus the batch number that receive checks against acknowledged.
     */
    private class Reply(@JvmField val body: ByteArray, @JvmField val batch: Long)

    /**
     * Marks failures that request passes straight to the caller instead of retrying.
     */
    private class TerminalError(message: String) : IOException(message)

    companion object {
        private val BINARY = "application/octet-stream".toMediaType()
    }
}
