/*
 * Runs a loopback listener whose accepted sockets are served by a TrafficRouter, which opens
 * tunnels over authenticated HttpBridgeConnection channels built on a pinned OkHttp client.
 * probe() checks all configured endpoints in parallel on the discovery pool. Each probeAddress
 * task optionally calls /health, then authenticates a channel on that single address. A silent
 * probe may leave its channel in warmChannel for the first openTunnel call. The shared sets of
 * sockets, channels and in-flight calls let close() cancel everything under closeLock, and the
 * probe, accept and tunnel paths all check closed.
 */
package app.most.phone

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Request
import org.json.JSONArray

/**
 * With reserve set, the pairing endpoints and pins are replaced by one fixed endpoint and pin.
 * directDomains is copied with toSet() before it goes to TrafficRouter.
 */
class SocketBridge @JvmOverloads constructor(private val pairing: Pairing, direct: TrafficRouter.Network, directDomains: Set<String> = emptySet(), reserve: Boolean = false, youtubePort: Int = 0, managedDirect: JSONArray? = null) : AutoCloseable {
    @Volatile private var closed = false
    /**
     * Guarded by closeLock. A silent probe sets it, and openTunnel takes and clears it.
     */
    private var warmChannel: HttpBridgeConnection? = null
    private val workers = Executors.newCachedThreadPool()
    private val discovery = Executors.newFixedThreadPool(6)
    /**
     * Number of probeAddress tasks not yet finished. probe() sets it to addresses.size, and each
     * task decrements it in finally, so a nonzero value means an earlier round is still running.
     */
    private val pendingDiscovery = AtomicInteger()
    private val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val channels: MutableSet<HttpBridgeConnection> = ConcurrentHashMap.newKeySet()
    private val probes: MutableSet<Call> = ConcurrentHashMap.newKeySet()
    /**
     * Caps the number of local sockets served at once at MAX_CONNECTIONS. The accept loop closes
     * extra sockets at once.
     */
    private val capacity = Semaphore(MAX_CONNECTIONS)
    /**
     * Shared pool that probes mark verified or failed and that every tunnel channel from
     * openTunnel draws on.
     */
    private val endpoints = EndpointPool()
    private val started = AtomicBoolean()
    private val closeLock = Any()
    private val addresses = if (reserve) listOf(FRANKFURT_RESERVE_ENDPOINT) else pairing.endpoints

    init {
        // The reserve endpoint exists only for the frankfurt node.
        require(!reserve || pairing.node == "frankfurt")
    }

    private val router = TrafficRouter(workers, direct, { openTunnel() }, directDomains.toSet(), youtubePort, managedDirect)
    /**
     * Pins come from the same source as addresses, so every probed endpoint has a pin.
     */
    private val http = PinnedClient.create(if (reserve) mapOf(FRANKFURT_RESERVE_ENDPOINT to FRANKFURT_RESERVE_PIN) else pairing.endpointPins).newBuilder()
        .dns(object : Dns {
            // The reserve host is resolved to a fixed address instead of asking the system resolver.
            override fun lookup(hostname: String): List<InetAddress> = if (reserve && hostname == FRANKFURT_RESERVE_HOST) listOf(InetAddress.getByName(FRANKFURT_RESERVE_IP)) else Dns.SYSTEM.lookup(hostname)
        })
        .eventListenerFactory { call ->
            val trace = call.request().tag(Trace::class.java) ?: return@eventListenerFactory EventListener.NONE
            // Only requests tagged with a Trace get this listener. Each connection phase updates
            // trace.stage, so a later failure is labelled with the last phase reached.
            object : EventListener() {
                override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
                    trace.enter("TCP", "Открываю сетевое соединение")
                }

                override fun secureConnectStart(call: Call) {
                    trace.enter("TLS", "Порт ответил. Проверяю сертификат")
                }

                override fun secureConnectEnd(call: Call, handshake: Handshake?) {
                    trace.enter("HTTP", "Защищённое соединение установлено")
                }
            }
        }
        .build()
    /**
     * Bound to loopback on a port chosen by the system (0), with a backlog of 256. port() reports
     * the chosen port.
     */
    private val listener = ServerSocket(0, 256, InetAddress.getByName("127.0.0.1"))

    private class Trace(val progress: Consumer<String>?, port: Int) {
        var stage = "TCP"
        val port = if (port < 0) 443 else port
        fun enter(stage: String, text: String) {
            this.stage = stage
            progress?.accept("Порт $port: $text")
        }
        // The message ends with "[stage/code]", e.g. a timeout after secureConnectStart gives
        // "[TLS/TIMEOUT]".
        fun error(code: String, text: String) = IOException("Порт $port: $text [$stage/$code]")
        // A message that already contains "[" counts as formatted and is returned unchanged. A
        // certificate error anywhere in the cause chain takes precedence over the outer exception
        // type.
        fun failed(ex: IOException): IOException {
            if (ex.message?.contains("[") == true) return ex
            var cause: Throwable? = ex
            while (cause != null) {
                if (cause is SSLPeerUnverifiedException || cause is CertificateException) return error("CERTIFICATE", "Не совпал сертификат сервера. Обновите доступ в приложении.")
                cause = cause.cause
            }
            return when (ex) {
                is InterruptedIOException -> error("TIMEOUT", "Истекло время ожидания на этапе $stage.")
                is ConnectException -> error("CONNECT", "Нет ответа от компьютера.")
                is UnknownHostException -> error("DNS", "Не удалось определить адрес.")
                else -> error(ex.javaClass.simpleName, "Соединение прервано.")
            }
        }
    }

    companion object {
        const val MAX_CONNECTIONS = 256; const val NATIVE_SESSION_LIMIT = 512
        private const val FRANKFURT_RESERVE_HOST = "backup-node.example"
        private const val FRANKFURT_RESERVE_IP = "203.0.113.10"
        private const val FRANKFURT_RESERVE_ENDPOINT = "https://$FRANKFURT_RESERVE_HOST"
        private const val FRANKFURT_RESERVE_PIN = "3b21335389bdf64a48acaaa75a2e9c0744cca8daa017b80cc749198e4e415aa4"

        /**
         * Runs on the discovery pool. forward drops progress text once active is false, so
         * messages stop after probe() returns.
         */
        private fun probeAddress(address: String, bridge: SocketBridge, progress: Consumer<String>?, active: AtomicBoolean): String {
            val forward = Consumer<String> { text -> if (active.get() && progress != null) progress.accept(text) }
            val trace = Trace(forward, java.net.URI.create(address).port)
            // The whole call is limited to 8 seconds, and each read to 6.
            val check = bridge.http.newBuilder().callTimeout(8, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url("$address/health").tag(Trace::class.java, trace).build())
            bridge.probes.add(check)
            // The call is checked after it is registered in probes, so a close() racing with this
            // task still cancels it either here or in close().
            if (bridge.closed) check.cancel()
            try {
                // The /health check and its version test run only when progress is reported. A
                // silent probe goes straight to authentication.
                if (progress != null) try {
                    check.execute().use { response ->
                        if (response.code != 200) throw trace.error("HTTP_${response.code}", "Проверка сервера не прошла.")
                        // Whitespace is stripped so JSON formatting does not matter. Only the
                        // first 4096 bytes are inspected.
                        val body = response.peekBody(4096).string().replace(Regex("\\s"), "")
                        if (!body.contains("\"service\":\"most\"") || !body.contains("\"version\":2")) throw trace.error("VERSION", "Обновите программу H2·VPN на компьютере.")
                    }
                } catch (ex: IOException) {
                    throw trace.failed(ex)
                }
                // This private pool holds only this address, so the channel tests exactly this
                // endpoint rather than the shared pool.
                val pool = EndpointPool().also { it.verified(address) }
                val channel = HttpBridgeConnection(bridge.pairing, bridge.http, pool, null, forward)
                bridge.channels.add(channel)
                var warmed = false
                try {
                    channel.authenticate()
                    channel.verifyExchange()
                    // A silent probe keeps its verified channel for the first tunnel.
                    synchronized(bridge.closeLock) {
                        // Only the first silent probe to succeed keeps its channel. Any other
                        // channel, including one whose authentication threw, is closed in the
                        // finally below.
                        if (!bridge.closed && progress == null && bridge.warmChannel == null) {
                            bridge.warmChannel = channel
                            warmed = true
                        }
                    }
                } finally {
                    if (!warmed) {
                        bridge.channels.remove(channel)
                        channel.close()
                    }
                }
                if (bridge.closed) throw IOException("Подключение остановлено")
                bridge.endpoints.verified(address)
                return address
            } catch (failure: Exception) {
                bridge.endpoints.failed(address)
                val message = failure.message
                throw if (failure is IOException && message != null && !message.startsWith("Порт ")) {
                    val port = java.net.URI.create(address).port.let { if (it < 0) 443 else it }
                    IOException("Порт $port: ${failure.message}")
                } else failure
            } finally {
                bridge.probes.remove(check)
                // The counter is decremented in finally, so it drops even on failure or
                // cancellation.
                bridge.pendingDiscovery.decrementAndGet()
            }
        }
    }

    constructor(pairing: Pairing) : this(pairing, DirectNetwork(null))
    fun port(): Int = listener.localPort
    fun traffic(): LongArray = router.traffic()

    @Throws(IOException::class)
    fun renew(updated: Pairing) {
        // Renewal is accepted only for the same node, device and secret, and the secret is
        // compared with MessageDigest.isEqual. Only the access token is copied into the existing
        // pairing.
        if (pairing.node != updated.node || pairing.device != updated.device || !MessageDigest.isEqual(pairing.secret, updated.secret)) throw IOException("Параметры устройства изменились.")
        pairing.accessToken = updated.accessToken
    }
    fun routeStatus(): String = endpoints.label()

    @Throws(Exception::class) fun probe() = probe(null)

    /**
     * Synchronized, so only one round starts at a time. While an earlier round is pending, the
     * call returns at once if any endpoint is ready and throws SEARCHING otherwise.
     */
    @Synchronized @Throws(Exception::class) fun probe(progress: Consumer<String>?) {
        if (closed) throw IOException("Подключение остановлено")
        if (pendingDiscovery.get() > 0) {
            if (!endpoints.hasReady()) throw IOException("Проверяю резервные порты компьютера [HTTPS/SEARCHING]")
            return
        }
        val results = ExecutorCompletionService<String>(discovery)
        val active = AtomicBoolean(true)
        pendingDiscovery.set(addresses.size)
        addresses.forEach { address -> results.submit { probeAddress(address, this, progress, active) } }
        val failures = ArrayList<String>()
        var ready = false
        try {
            repeat(addresses.size) {
                // The 500 ms poll lets a close() be noticed within about half a second.
                var finished = results.poll(500, TimeUnit.MILLISECONDS)
                while (finished == null) {
                    if (closed) throw IOException("Подключение остановлено")
                    finished = results.poll(500, TimeUnit.MILLISECONDS)
                }
                try {
                    finished.get()
                    ready = true
                    // Without progress reporting the first verified endpoint is enough.
                    if (progress == null) return
                } catch (failure: ExecutionException) {
                    val cause = failure.cause ?: failure
                    // If no endpoint succeeds, these messages are joined one per line into the
                    // thrown exception.
                    failures.add(if (cause is IOException) cause.message.orEmpty() else cause.javaClass.simpleName)
                }
            }
            if (!ready) throw IOException(failures.joinToString("\n"))
        } finally {
            active.set(false)
        }
    }

    fun start() {
        // compareAndSet ensures at most one accept loop, even with concurrent calls.
        if (!started.compareAndSet(false, true)) return
        workers.execute {
            while (!closed) {
                try {
                    val socket = listener.accept()
                    if (!capacity.tryAcquire()) { socket.close(); continue }
                    sockets.add(socket)
                    // The release in finally pairs with the tryAcquire above, whether serve
                    // returns or throws.
                    workers.execute { try { router.serve(socket) } catch (_: Exception) { } finally { sockets.remove(socket); capacity.release() } }
                } catch (_: IOException) {
                    break
                } catch (_: RejectedExecutionException) { break }
            }
        }
    }

    @Throws(IOException::class)
    private fun openTunnel(): TrafficRouter.Tunnel {
        // The warm channel is taken and cleared atomically, so at most one tunnel reuses it.
        val warm = synchronized(closeLock) { warmChannel.also { warmChannel = null } }
        val channel = warm ?: HttpBridgeConnection(pairing, http, endpoints, null, null)
        // The closed check and registration share close()'s lock. The channel is then either
        // registered before close() iterates channels or is closed here.
        synchronized(closeLock) {
            if (closed) { channel.close(); throw IOException("Connection closed") }
            channels.add(channel)
        }
        // A warm channel was already authenticated by its probe. Only a fresh channel needs
        // authenticate and verifyExchange.
        if (warm == null) { try { channel.authenticate(); channel.verifyExchange() } catch (ex: Exception) { channels.remove(channel); channel.close(); throw IOException("VPN channel unavailable", ex) } }
        val source = channel.input()
        return object : TrafficRouter.Tunnel {
            override fun input() = source
            override fun send(bytes: ByteArray) {
                var offset = 0
                try {
                    while (offset < bytes.size) {
                        // Data is sent in chunks of at most 32768 bytes, e.g. 70000 bytes go as
                        // 32768, 32768 and 4464.
                        val end = minOf(bytes.size, offset + 32768)
                        channel.send(bytes.copyOfRange(offset, end))
                        offset = end
                    }
                } catch (ex: Exception) {
                    throw IOException("VPN stream interrupted", ex)
                }
            }
            override fun close() { channels.remove(channel); channel.close() }
        }
    }

    /**
     * Later calls return at once. Stopping the router, probes and listener first keeps new work
     * from starting while sockets, channels and executors shut down.
     */
    override fun close() {
        synchronized(closeLock) {
            if (closed) return
            closed = true
            router.close()
            probes.forEach(Call::cancel)
            try { listener.close() } catch (_: IOException) { }
            sockets.forEach { try { it.close() } catch (_: IOException) { } }
            channels.forEach(HttpBridgeConnection::close)
            workers.shutdownNow()
            discovery.shutdownNow()
            http.dispatcher.cancelAll()
            http.dispatcher.executorService.shutdownNow()
            http.connectionPool.evictAll()
        }
    }
}
