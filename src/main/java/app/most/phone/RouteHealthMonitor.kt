/*
 * Periodically probes each tunnel server listed in the cached account over the device's validated
 * non-VPN network, and keeps a per-server health state that callers read through snapshot. tick
 * and refresh are throttled entry points that queue a scan on a single control thread. The scan
 * matches the stored states to the server list and hands each due check to a three-thread worker
 * pool. The shared maps, counters and epoch are guarded by the object's monitor, and revision
 * grows whenever results change so readers can notice updates.
 */
package app.most.phone

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.Request
import org.json.JSONObject

object RouteHealthMonitor {
    /**
     * retrying is true only after exactly one consecutive failure.
     */
    data class Snapshot(val hidden: Boolean, val verified: Boolean, val retrying: Boolean)

    private val control = Executors.newSingleThreadExecutor()
    private val workers = Executors.newFixedThreadPool(3)
    private val states = mutableMapOf<String, RouteHealthState>()
    /**
     * Holds ids with a check queued or running, so a server is not checked twice at once.
     */
    private val busy = mutableSetOf<String>()
    private var networkId: Long? = null
    /**
     * Grows on each network change; a worker compares it with the value captured when it was
     * queued.
     */
    private var epoch = 0L
    private var nextTick = 0L
    private var nextManual = 0L

    @Volatile
    var revision = 0L
        private set

    @Synchronized
    fun snapshot(id: String): Snapshot {
        // Ids that have never been scanned report all three flags as false.
        val state = states[id] ?: return Snapshot(false, false, false)
        return Snapshot(state.hidden, state.verified, state.failures == 1)
    }

    @Synchronized
    fun tick(context: Context) {
        val now = SystemClock.elapsedRealtime()
        if (now < nextTick) return
        // Calls within two seconds of the last accepted one do nothing: a tick at 1000 ms sets
        // this to 3000, so a tick at 2500 is ignored.
        nextTick = now + 2_000L
        val application = context.applicationContext
        control.execute { runCatching { scan(application) } }
    }

    @Synchronized
    fun refresh(context: Context) {
        val now = SystemClock.elapsedRealtime()
        if (now < nextManual) return
        nextManual = now + 1_500L
        // Clearing every nextCheck and nextTick makes the following tick scan at once and check
        // every server that is not busy.
        states.values.forEach { it.requestCheck() }
        nextTick = 0L
        tick(context)
    }

    private fun physicalNetwork(context: Context): Network? {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // Uses the active network if it qualifies, otherwise the first qualifying network in the
        // list.
        manager.activeNetwork?.takeIf { physicalNetworkUsable(manager, it) }?.let { return it }
        return manager.allNetworks.firstOrNull { physicalNetworkUsable(manager, it) }
    }

    private fun physicalNetworkUsable(manager: ConnectivityManager, network: Network): Boolean {
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun scan(context: Context) {
        val network = physicalNetwork(context)
        val servers = TunnelAccount.cached(context).optJSONArray("servers")
        synchronized(this) {
            // A network change invalidates all results and any checks still in flight.
            if (networkId != network?.networkHandle) {
                networkId = network?.networkHandle
                epoch += 1L
                states.clear()
                busy.clear()
                revision += 1L
            }
            if (network == null || servers == null) return
            // Drops states for servers no longer listed; entries that are not JSON objects
            // contribute no id.
            states.keys.retainAll(List(servers.length()) { servers.optJSONObject(it)?.optString("id") }.filterNotNull().toSet())
            val currentEpoch = epoch
            for (index in 0 until servers.length()) {
                val server = servers.optJSONObject(index) ?: continue
                val id = server.optString("id")
                val state = states.getOrPut(id) { RouteHealthState() }
                // Skips servers already being checked and those whose retry time has not yet come.
                if (id in busy || SystemClock.elapsedRealtime() < state.nextCheck) continue
                // A code that does not parse into a Pairing leaves the server unchecked, with its
                // new default state.
                val pairing = runCatching { Pairing(server.optString("code")) }.getOrNull() ?: continue
                busy += id
                workers.execute {
                    // The epoch is checked before and after the slow check, so work from an
                    // earlier network neither starts nor records; busy is left alone because the
                    // network change already cleared it.
                    synchronized(this) { if (epoch != currentEpoch) return@execute }
                    val ok = check(pairing, network)
                    synchronized(this) {
                        if (epoch != currentEpoch) return@execute
                        state.record(ok, SystemClock.elapsedRealtime())
                        busy -= id
                        revision += 1L
                    }
                }
            }
        }
    }

    private fun checkEndpoints(
        network: Network,
        endpoints: List<String>,
        pins: Map<String, String>,
        reserve: Boolean,
    ): Boolean {
        // A new client is built for each call, carrying the caller's pins and bound to the given
        // network's sockets and name lookups.
        val client = PinnedClient.create(pins).newBuilder()
            .socketFactory(network.socketFactory)
            .dns(object : Dns {
                // The reserve host resolves to a fixed address; everything else goes through the given network.
                override fun lookup(hostname: String): List<InetAddress> =
                    if (reserve && hostname == "h2-reserve.route.example") listOf(InetAddress.getByName("203.0.113.10"))
                    else network.getAllByName(hostname).toList()
            })
            .callTimeout(22, TimeUnit.SECONDS)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        // any stops at the first endpoint that passes; an exception on one endpoint counts as a
        // failure and moves on to the next.
        return try {
            endpoints.any { endpoint ->
                runCatching {
                    client.newCall(Request.Builder().url("$endpoint/route-health").build()).execute().use { response ->
                        response.code == 200 && valid(JSONObject(response.peekBody(4096).string()))
                    }
                }.getOrDefault(false)
            }
        } finally {
            // Each check builds its own client, so its connections and dispatcher threads are
            // released here.
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }

    /**
     * Tries the reserve host only when the pairing's node is frankfurt and all of its own
     * endpoints failed.
     */
    private fun check(pairing: Pairing, network: Network): Boolean =
        runCatching {
            checkEndpoints(network, pairing.endpoints, pairing.endpointPins, false) ||
                (pairing.node == "frankfurt" &&
                    checkEndpoints(
                        network,
                        listOf("https://h2-reserve.route.example"),
                        mapOf(
                            "https://h2-reserve.route.example" to
                                "3b21335389bdf64a48acaaa75a2e9c0744cca8daa017b80cc749198e4e415aa4",
                        ),
                        true,
                    ))
        }.getOrDefault(false)

    /**
     * Passes only for the expected service with route_health 1, and with server, youtube ok and
     * cloudflare ok all true.
     */
    internal fun valid(value: JSONObject): Boolean =
        value.optString("service") == "most" &&
            value.optInt("route_health") == 1 &&
            value.optBoolean("server") &&
            value.optJSONObject("youtube")?.optBoolean("ok") == true &&
            value.optJSONObject("cloudflare")?.optBoolean("ok") == true
}
