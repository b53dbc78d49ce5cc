/*
 * Checks that traffic flows through a local SOCKS proxy on the given port by fetching every target
 * at once and succeeding as soon as any one answers as expected. check submits one probe per
 * target to the worker pool and drains a completion service against a single deadline of
 * timeoutMs. It throws IOException when every probe returns false or the deadline passes. Its
 * finally block cancels all calls and futures. close sets closed, so later check calls fail at
 * once, and shuts down the workers and OkHttp's dispatcher, so the instance is not reusable
 * afterwards.
 */
package app.most.phone

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class ExternalProbe @JvmOverloads constructor(
    port: Int,
    private val targets: List<String> = listOf(
        "https://www.cloudflare.com/cdn-cgi/trace",
        "https://connectivitycheck.gstatic.com/generate_204",
    ),
    private val timeoutMs: Long = 6_000,
) : AutoCloseable {
    /**
     * With redirects off, a 3xx response is judged by its own status code, which probe never
     * accepts.
     */
    private val client = OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
        .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Two threads cover the two default targets. Any extra targets queue behind them but still
     * share the same deadline.
     */
    private val workers = Executors.newFixedThreadPool(2)
    @Volatile private var closed = false

    @Throws(IOException::class, ExecutionException::class)
    fun check() {
        if (closed) throw IOException("Проверка остановлена")
        val completion = ExecutorCompletionService<Boolean>(workers)
        val calls = targets.map { client.newCall(Request.Builder().url(it).build()) }
        val futures = calls.map { completion.submit(Callable { it.probe() }) }
        // One deadline for all waits keeps the whole check within timeoutMs, however many probes
        // finish with false.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        try {
            // Each pass takes one finished probe. A false result only moves on to the next one, so
            // the loop ends early only on the first success.
            repeat(futures.size) {
                val wait = deadline - System.nanoTime()
                if (wait <= 0) throw IOException("Нет ответа через VPN")
                val future = completion.poll(wait, TimeUnit.NANOSECONDS)
                    ?: throw IOException("Нет ответа через VPN")
                // The future has already completed, so get does not block. probe catches its own
                // IOExceptions, so those surface as false rather than as an ExecutionException.
                if (future.get()) return
            }
            throw IOException("Нет ответа через VPN")
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("Проверка остановлена", error)
        } finally {
            // Runs on success too, so the slower probe's network call is aborted instead of
            // running on.
            calls.forEach { it.cancel() }
            futures.forEach { it.cancel(true) }
        }
    }

    private fun Call.probe(): Boolean {
        // A network failure is treated as a failed probe, not as an error of check.
        val response = try { execute() } catch (e: IOException) { return false }
        return try {
            response.use {
                // The check is chosen by path. /generate_204 needs exactly 204. Any other target
                // needs 200 plus both markers within the first 2048 bytes of the body.
                if (request().url.encodedPath == "/generate_204") {
                    it.code == 204
                } else {
                    it.code == 200 && it.peekBody(2048).string().let { body ->
                        body.contains("h=www.cloudflare.com") && body.contains("colo=")
                    }
                }
            }
        } catch (e: IOException) {
            false
        }
    }

    override fun close() {
        closed = true
        client.dispatcher.cancelAll()
        workers.shutdownNow()
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdownNow()
    }
}
