/*
 * Accepts SOCKS5 client sockets, reads the handshake and request, and routes each connection
 * through one of three paths: out through the direct Network, through a second SOCKS5 proxy on
 * youtubePort, or into a Tunnel opened from Tunnels. Routing is decided per host, network and port
 * by isDirect, which checks managed rules first, then RutubePolicy, then the configured direct
 * domains. UDP sessions read length-prefixed frames from the client. Each datagram goes either on
 * a per-destination direct socket or through one shared tunnel relay, and replies come back to the
 * client as frames. Every socket and tunnel is registered through track so close can shut them
 * all, and payload byte counts feed the totals returned by traffic.
 */
package app.most.phone

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray

/**
 * Blocking design: serve occupies the calling thread for a whole connection, and each live
 * connection also holds at least one workers task for the opposite direction or for UDP receivers.
 */
class TrafficRouter @JvmOverloads constructor(
    private val workers: ExecutorService,
    private val direct: Network,
    private val tunnels: Tunnels,
    private val directDomains: Set<String> = emptySet(),
    private val youtubePort: Int = 0,
    managedDirect: JSONArray? = null
) : AutoCloseable {

    /**
     * Parsed managed rules, or null when no array was given; either value is passed to
     * ManagedDirect.decision unchanged.
     */
    private val managed = managedDirect?.let(ManagedDirect::rules)
    /**
     * Read by the relay loops and by track; set only inside the synchronized close.
     */
    @Volatile private var closed = false
    /**
     * Sockets and tunnels currently open, so close can shut them; entries are removed as each
     * connection finishes.
     */
    private val connections = ConcurrentHashMap.newKeySet<Closeable>()
    /**
     * Payload byte totals; SOCKS replies relayed here are kept out of them.
     */
    private val uploaded = AtomicLong()
    private val downloaded = AtomicLong()

    /**
     * Opens outbound connections without a tunnel. The UDP socket is later sent to without an
     * address, so it must already be connected to host and port.
     */
    interface Network {
        @Throws(IOException::class)
        fun tcp(host: String, port: Int): Socket

        @Throws(IOException::class)
        fun udp(host: String, port: Int): DatagramSocket
    }

    /**
     * A message channel: send takes one whole message, while input yields everything the far end
     * returns, its reply first.
     */
    interface Tunnel : AutoCloseable {
        @Throws(IOException::class)
        fun send(data: ByteArray)

        fun input(): InputStream

        override fun close()
    }

    /**
     * Opens a fresh Tunnel; each TCP connection gets its own, while a UDP session shares one until
     * it fails.
     */
    fun interface Tunnels {
        @Throws(IOException::class)
        fun open(): Tunnel
    }

    /**
     * A SOCKS5 address with its decoded host and port, plus wire, the exact bytes it was read
     * from, so it can be forwarded unchanged.
     */
    class Address(
        @JvmField val host: String,
        @JvmField val port: Int,
        @JvmField val wire: ByteArray
    ) {
        companion object {
            @JvmStatic
            @Throws(IOException::class)
            fun read(input: DataInputStream): Address {
                // Every field read is echoed into bytes, so wire reproduces the input byte for
                // byte.
                val bytes = ByteArrayOutputStream()
                val output = DataOutputStream(bytes)
                val type = input.readUnsignedByte()
                output.writeByte(type)
                // Types 1, 3 and 4 are the SOCKS5 IPv4, domain-name and IPv6 forms; for a domain
                // the next byte gives the name length.
                val length = when (type) {
                    1 -> 4
                    3 -> input.readUnsignedByte()
                    4 -> 16
                    else -> -1
                }
                // Unknown types and a zero-length domain name are both rejected here.
                if (length <= 0) throw IOException("Invalid SOCKS address")
                if (type == 3) output.writeByte(length)
                val raw = ByteArray(length)
                input.readFully(raw)
                output.write(raw)
                val port = input.readUnsignedShort()
                output.writeShort(port)
                val host = if (type == 3) String(raw, StandardCharsets.US_ASCII)
                else InetAddress.getByAddress(raw).hostAddress!!
                return Address(host, port, bytes.toByteArray())
            }
        }
    }

    /**
     * A SOCKS5 request with wire rebuilt from its parsed fields. The same layout is read back as a
     * reply in youtubeSocket and udp, where command holds the reply code.
     */
    class Request(
        @JvmField val command: Int,
        @JvmField val address: Address,
        @JvmField val wire: ByteArray
    ) {
        companion object {
            @JvmStatic
            @Throws(IOException::class)
            fun read(input: DataInputStream): Request {
                val version = input.readUnsignedByte()
                val command = input.readUnsignedByte()
                val reserved = input.readUnsignedByte()
                // Only version 5 with a zero reserved byte is accepted; any command value passes
                // through.
                if (version != 5 || reserved != 0) throw IOException("Invalid SOCKS request")
                val address = Address.read(input)
                val output = ByteArrayOutputStream()
                output.write(byteArrayOf(5, command.toByte(), 0))
                output.write(address.wire)
                return Request(command, address, output.toByteArray())
            }
        }
    }

    /**
     * One UDP frame: a two-byte total length, a one-byte header length, the SOCKS address, then
     * the datagram.
     */
    class Packet(
        @JvmField val address: Address,
        @JvmField val data: ByteArray,
        @JvmField val wire: ByteArray
    ) {
        companion object {
            @JvmStatic
            @Throws(IOException::class)
            fun read(input: DataInputStream): Packet {
                // total counts the whole frame, including these three leading bytes; header counts
                // those three plus the address.
                val total = input.readUnsignedShort()
                val header = input.readUnsignedByte()
                // Inconsistent lengths are rejected before any buffer is allocated from them.
                if (header < 7 || header > total) throw IOException("Invalid UDP frame")
                val addressWire = ByteArray(header - 3)
                input.readFully(addressWire)
                val stream = DataInputStream(ByteArrayInputStream(addressWire))
                val address = Address.read(stream)
                // The address must fill the header exactly; leftover bytes mean the two lengths
                // disagree.
                if (stream.available() != 0) throw IOException("Invalid UDP address")
                val data = ByteArray(total - header)
                input.readFully(data)
                // wire is re-encoded from the parsed parts rather than copied from the input.
                return Packet(address, data, encode(address, data))
            }

            @JvmStatic
            @Throws(IOException::class)
            fun encode(address: Address, data: ByteArray): ByteArray {
                // Example: an IPv4 address has a 7-byte wire, so header is 10, and 100 data bytes
                // give a total of 110.
                val header = 3 + address.wire.size
                val total = header + data.size
                // Both lengths must fit their one-byte and two-byte fields.
                if (header > 0xFF || total > 0xFFFF) throw IOException("UDP frame too large")
                val output = ByteArrayOutputStream(total)
                val stream = DataOutputStream(output)
                stream.writeShort(total)
                stream.writeByte(header)
                stream.write(address.wire)
                stream.write(data)
                return output.toByteArray()
            }
        }
    }

    /**
     * Returns uploaded then downloaded; the two reads are separate, not one atomic snapshot.
     */
    fun traffic(): LongArray = longArrayOf(uploaded.get(), downloaded.get())

    /**
     * Handles one client to completion on the calling thread and closes it before returning, on
     * every path.
     */
    @Throws(IOException::class)
    fun serve(client: Socket) {
        track(client)
        try {
            // The 15-second read timeout covers only the handshake; it is cleared once the request
            // is parsed, since relayed connections may sit idle.
            client.soTimeout = 15000
            client.tcpNoDelay = true
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            val version = input.readUnsignedByte()
            val count = input.readUnsignedByte()
            var noAuthOffered = false
            // All offered methods are consumed even after method 0 is seen, so the stream is left
            // positioned at the request.
            repeat(count) { if (input.readUnsignedByte() == 0) noAuthOffered = true }
            // Without the no-authentication method, the client gets 0xFF, meaning no acceptable
            // method, and is closed.
            if (version != 5 || !noAuthOffered) {
                output.write(byteArrayOf(5, 0xFF.toByte()))
                return
            }
            output.write(byteArrayOf(5, 0))
            val request = Request.read(input)
            client.soTimeout = 0
            // Command 1 is CONNECT. In the else branch the managed decision cannot be true, or
            // isDirect would have passed, so the != false test holds only when no managed rule
            // covers the host.
            when (request.command) {
                1 -> if (isDirect(request.address.host, "tcp", request.address.port)) tcp(client, request.address)
                    else if (
                        ManagedDirect.decision(managed, request.address.host, "tcp", request.address.port) != false
                        && youtubePort > 0 && !RutubePolicy.matches(request.address.host)
                        && YouTubeAccess.matches(request.address.host)
                    ) tcp(client, request.address, youtube = true)
                    else remoteTcp(client, request.wire)
                // Command 5 starts a UDP frame session carried on this same TCP stream.
                5 -> udp(client, input, request.wire)
                0xF0 -> if (request.address.host == "0.0.0.0" && request.address.port == 0) {
                    remoteTcp(client, request.wire, measure = false)
                } else output.write(reply(7))
                else -> output.write(reply(7))
            }
        } finally {
            connections.remove(client)
            client.close()
        }
    }

    /**
     * Sends the parsed request through a fresh tunnel and lets the far end answer the client; its
     * reply passes through untouched.
     */
    @Throws(IOException::class)
    private fun remoteTcp(client: Socket, request: ByteArray, measure: Boolean = true) {
        tunnels.open().use { tunnel ->
            tunnel.send(request)
            // Writes the tunnel output, reply included, to the client. skip 10 keeps the first 10
            // bytes, the size of a reply() frame, out of the count. Closing the client when this
            // ends also stops the upload loop below.
            val copy = workers.submit {
                try {
                    copy(tunnel.input(), client.getOutputStream(), if (measure) downloaded else null, 10)
                } catch (_: IOException) {
                } finally {
                    closeQuietly(client)
                }
            }
            try {
                // Runs until the client stops sending or a send fails. The finally interrupts the
                // download task before use closes the tunnel.
                forward(client.getInputStream(), tunnel, if (measure) uploaded else null)
            } finally {
                copy.cancel(true)
            }
        }
    }

    /**
     * Connects directly or through youtubeSocket, then relays both ways until both ends finish, or
     * until 300 seconds pass after the client stops sending.
     */
    @Throws(IOException::class)
    private fun tcp(client: Socket, destination: Address, youtube: Boolean = false) {
        // A failed connect answers reply 5 (connection refused) and returns normally; track also
        // lands here when the router is closed.
        val remote = try { track(if (youtube) youtubeSocket(destination) else direct.tcp(destination.host, destination.port)) } catch (_: IOException) {
            client.getOutputStream().write(reply(5)); return
        }
        try {
            client.getOutputStream().write(reply(0))
            val copy = workers.submit {
                try { copy(remote.getInputStream(), client.getOutputStream(), downloaded) } catch (_: IOException) {
                } finally { closeQuietly(client) }
            }
            try {
                copy(client.getInputStream(), remote.getOutputStream(), uploaded)
                // Half-closes toward the destination, so it sees end of stream while its response
                // can still be read.
                remote.shutdownOutput()
                // Timeout, task failure and interruption all just end the relay; the interrupt
                // flag is restored for the caller.
                copy.get(300, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (_: ExecutionException) {
            } catch (_: TimeoutException) {
            } finally { copy.cancel(true) }
        } finally {
            closeQuietly(remote)
            connections.remove(remote)
        }
    }

    /**
     * Opens a SOCKS5 session to the proxy on youtubePort, asks it to CONNECT to destination, and
     * returns the socket ready to relay.
     */
    @Throws(IOException::class)
    private fun youtubeSocket(destination: Address): Socket {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress("", youtubePort), 15000)
            socket.soTimeout = 15000
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            // Greeting: version 5, one method, no authentication; the proxy must answer 5 then 0.
            output.write(byteArrayOf(5, 1, 0))
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0)
                throw IOException("YouTube proxy unavailable")
            // Sends CONNECT with the destination's original address bytes. The reply's command
            // field holds the reply code, and it must be 0.
            output.write(byteArrayOf(5, 1, 0) + destination.wire)
            if (Request.read(input).command != 0) throw IOException("YouTube access unavailable")
            socket.soTimeout = 0
            return socket
        } catch (e: Exception) {
            socket.close()
            throw IOException("YouTube access unavailable", e)
        }
    }

    /**
     * Loops over client frames until the router closes. End of client input arrives as an
     * exception from Packet.read and propagates to serve after the finally cleans up.
     */
    @Throws(IOException::class)
    private fun udp(client: Socket, input: DataInputStream, request: ByteArray) {
        val clientOutput = client.getOutputStream()
        // Receiver tasks write concurrently; this lock keeps their frames from interleaving on the
        // client stream.
        val clientLock = Any()
        // One direct socket per lowercased host:port; a receiver removes its entry when its socket
        // closes.
        val directSockets = ConcurrentHashMap<String, DatagramSocket>()
        val receivers = HashSet<Future<*>>()
        var relay: Tunnel? = null
        // Replaced with a fresh flag on each retry, so a receiver started for an old relay cannot
        // mark the new one as failed.
        var relayFailed = AtomicBoolean()
        // Retry deadline in System.nanoTime units; 0 means not yet set.
        var retryAt = 0L
        // Success is reported before any relay exists, so a relay failure shows only as dropped
        // datagrams.
        clientOutput.write(reply(0))
        try {
            while (!closed) {
                val packet = Packet.read(input)
                // With a YouTube proxy configured, UDP to YouTube hosts that have no managed rule
                // and are not direct is dropped instead of relayed.
                if (youtubePort > 0 && !RutubePolicy.matches(packet.address.host)
                    && YouTubeAccess.matches(packet.address.host)
                    && ManagedDirect.decision(managed, packet.address.host, "udp", packet.address.port) != false
                    && !isDirect(packet.address.host, "udp", packet.address.port))
                    continue
                if (isDirect(packet.address.host, "udp", packet.address.port)) {
                    val key = packet.address.host.lowercase(Locale.ROOT) + ":" +
                        packet.address.port
                    var socket = directSockets[key]
                    if (socket == null || socket.isClosed) {
                        // At most 16 direct destinations exist at once; datagrams for a new one
                        // are dropped while the map is full.
                        if (directSockets.size >= 16) continue
                        socket = try {
                            track(direct.udp(packet.address.host, packet.address.port))
                        } catch (_: IOException) {
                            // A failed open drops only this datagram; the next one for the same
                            // key tries again.
                            continue
                        }
                        // Captured so every reply frame carries the destination address the client
                        // used.
                        val address = packet.address
                        directSockets[key] = socket
                        // Prunes finished tasks so the set does not grow as sockets are reopened.
                        receivers.removeIf(Future<*>::isDone)
                        receivers.add(workers.submit {
                            try {
                                val buffer = ByteArray(65000)
                                while (!closed && !socket.isClosed) {
                                    val datagram = DatagramPacket(buffer, buffer.size)
                                    socket.receive(datagram)
                                    // copyOf trims the reused buffer to the received length; only
                                    // that payload is counted below, not the frame header.
                                    val frame = Packet.encode(
                                        address,
                                        buffer.copyOf(datagram.length)
                                    )
                                    synchronized(clientLock) {
                                        clientOutput.write(frame)
                                        downloaded.addAndGet(datagram.length.toLong())
                                    }
                                }
                            } catch (_: IOException) {
                            } finally {
                                // The two-argument remove leaves a newer socket under the same key
                                // in place.
                                socket.close()
                                directSockets.remove(key, socket)
                                connections.remove(socket)
                            }
                        })
                    }
                    try {
                        socket.send(DatagramPacket(packet.data, packet.data.size))
                        uploaded.addAndGet(packet.data.size.toLong())
                    } catch (_: IOException) {
                        // A failed send discards the socket; its receiver then leaves receive with
                        // an exception and exits.
                        socket.close()
                        directSockets.remove(key, socket)
                        connections.remove(socket)
                    }
                    continue
                }
                // After a relay failure, datagrams are dropped until two seconds pass, then the
                // old tunnel is closed and a new one is tried. Example: a failure at time t sets
                // retryAt to t+2s, and packets before then are skipped.
                if (relayFailed.get()) {
                    if (retryAt == 0L) retryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
                    if (System.nanoTime() < retryAt) continue
                    relay?.close()
                    relay = null
                    relayFailed = AtomicBoolean()
                    retryAt = 0L
                }
                if (relay == null) {
                    val tunnel = try {
                        tunnels.open()
                    } catch (_: IOException) {
                        null
                    }
                    if (tunnel == null) {
                        relayFailed.set(true)
                        retryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
                        continue
                    }
                    relay = tunnel
                    try {
                        // Setup sends the original request and reads one reply whose code must be
                        // 0; the same stream then carries the returned frames.
                        tunnel.send(request)
                        val tunnelInput = DataInputStream(tunnel.input())
                        if (Request.read(tunnelInput).command != 0)
                            throw IOException("UDP relay unavailable")
                        receivers.removeIf(Future<*>::isDone)
                        // The receiver only flags the relay it was started for.
                        val failed = relayFailed
                        receivers.add(workers.submit {
                            try {
                                while (!closed) {
                                    val frame = Packet.read(tunnelInput)
                                    synchronized(clientLock) { clientOutput.write(frame.wire); downloaded.addAndGet(frame.data.size.toLong()) }
                                }
                            } catch (_: IOException) {
                            } finally { failed.set(true); tunnel.close() }
                        })
                    } catch (_: IOException) {
                        // A setup failure closes the tunnel and starts the same two-second
                        // backoff.
                        tunnel.close()
                        relay = null
                        relayFailed.set(true)
                        retryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
                        continue
                    }
                }
                try {
                    // Sends the re-encoded frame; a failure sets the flag and deadline that drive
                    // the next retry.
                    relay.send(packet.wire)
                    uploaded.addAndGet(packet.data.size.toLong())
                } catch (_: IOException) {
                    relayFailed.set(true)
                    relay.close()
                    retryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
                }
            }
        } finally {
            relay?.close()
            directSockets.values.forEach {
                it.close()
                connections.remove(it)
            }
            // Closing the sockets and relay above already ends blocked receives; cancel also
            // interrupts any task still running.
            receivers.forEach { it.cancel(true) }
        }
    }

    /**
     * Synchronized with close, so each connection is either registered before close runs and shut
     * by it, or refused and closed here.
     */
    @Synchronized
    private fun <T : Closeable> track(connection: T): T {
        if (closed) {
            connection.close()
            throw IOException("Router closed")
        }
        connections.add(connection)
        return connection
    }

    /**
     * Marks the router closed and closes every tracked connection; loops then see closed or fail
     * on their closed sockets.
     */
    @Synchronized
    override fun close() {
        closed = true
        connections.forEach { closeQuietly(it) }
        connections.clear()
    }

    /**
     * A non-null managed decision wins, even false; otherwise RutubePolicy may decide, with
     * DirectDomains as the fallback.
     */
    private fun isDirect(host: String, network: String, port: Int) =
        ManagedDirect.decision(managed, host, network, port)
            ?: RutubePolicy.direct(host, youtubePort > 0) ?: DirectDomains.matches(host, directDomains)

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        private fun copy(
            input: InputStream,
            output: OutputStream,
            counter: AtomicLong?,
            skip: Int = 0
        ) {
            // Copies until end of stream, counting all bytes except the first skip. Example: with
            // skip 10, a 4-byte read counts 0 and leaves 6, then a 100-byte read counts 94.
            val buffer = ByteArray(32768)
            var remaining = skip
            while (true) {
                val count = input.read(buffer)
                if (count == -1) return
                output.write(buffer, 0, count)
                val ignored = minOf(remaining, count)
                remaining -= ignored
                counter?.addAndGet((count - ignored).toLong())
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        private fun forward(input: InputStream, output: Tunnel, counter: AtomicLong?) {
            val buffer = ByteArray(32768)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) return
                // Each read becomes one tunnel message, with its own array sized to the read.
                output.send(buffer.copyOf(count))
                counter?.addAndGet(count.toLong())
            }
        }

        @JvmStatic
        private fun closeQuietly(value: Closeable) {
            // Only IOException is suppressed; other exceptions still propagate.
            try { value.close() } catch (_: IOException) {}
        }

        // Checks DirectDomains alone, without managed rules, RutubePolicy or the configured
        // domains.
        @JvmStatic
        fun isDirect(host: String): Boolean =
            DirectDomains.matches(host, emptySet<String>())

        @JvmStatic
        fun reply(code: Int): ByteArray =
            byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)
    }
}
