package app.most.phone

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Arrays
import java.util.Collections
import java.util.Comparator
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

class PcDiagnostics(context: Context, private val node: String) : AutoCloseable {
    private val context: Context = context.applicationContext
    private val session = UUID.randomUUID().toString().replace("-", "")
    private val started = SystemClock.elapsedRealtime()
    private val scope: String
    private val sampler = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var closed = false
    private var seq = 0L
    private var batch = JSONArray()
    private var batchFirst = 0L
    private var lastPersist = -1L
    private var incident = false
    private var previousPhase = ""
    @Volatile var location: StationaryPolicy.Fix? = null
    @Volatile var policy = "ready"
    @Volatile var cellChanges = 0

    init {
        require(forNode(node)) { "PC diagnostics only" }
        // Records carry only a SHA-256 hex of the subscription; kick uploads only chunks whose
        // scope matches the current one.
        scope = scope(TunnelAccount.subscription(context))
    }

    fun start() {
        LIVE.add(session)
        sampler.scheduleWithFixedDelay({ sample(null) }, 0, 1, TimeUnit.SECONDS)
    }

    private fun sample(finalPhase: String?) {
        if (closed && finalPhase == null) return
        try {
            // Set only when an earlier completing persist threw: the batch stays full and is
            // retried before another sample is added.
            if (batch.length() >= 30) persist(true)
            val now = SystemClock.elapsedRealtime()
            val phase = finalPhase ?: TunnelService.connection.phase.name.lowercase(Locale.ROOT).let {
                // "disconnecting" is reported as "disconnected", so passing through it is not
                // counted as a second phase change.
                if (it == "disconnecting") "disconnected" else it
            }
            val unchanged = phase == previousPhase
            // Leaving "connected" marks an incident, which completes the chunk now and keeps it
            // longer in trim.
            if (previousPhase == "connected" && !unchanged) incident = true
            previousPhase = phase
            val entry = JSONObject().put("seq", seq++)
                .put("elapsed_ms", now - started)
                .put("wall_ms", System.currentTimeMillis())
                .put(
                    "tx",
                    counter(TrafficStats.getUidTxBytes(Process.myUid())),
                ).put("rx", counter(TrafficStats.getUidRxBytes(Process.myUid())))
                .put("mobile_tx", counter(TrafficStats.getMobileTxBytes()))
                .put("mobile_rx", counter(TrafficStats.getMobileRxBytes()))
                .put("phase", phase)
                .put("policy", policy)
                .put("cell_changes", cellChanges)
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val active = manager?.activeNetwork
            val capabilities = active?.let { manager!!.getNetworkCapabilities(it) }
            entry.put(
                "network",
                when {
                    capabilities == null -> "none"
                    // A network with both cellular and Wi-Fi transports is reported as cellular.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "unknown"
                },
            ).put("validated", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
            try {
                entry.put("operator", context.getSystemService(TelephonyManager::class.java)?.networkOperator ?: "")
            } catch (_: SecurityException) {
                entry.put("operator", "")
            }
            val error = TunnelService.lastError.lowercase(Locale.ROOT)
            // First match wins: "connect timeout" is classed as "timeout", not "connect".
            entry.put("error", when {
                error.isEmpty() -> "none"
                "timeout" in error || "ожидан" in error -> "timeout"
                "certificate" in error || "сертификат" in error -> "tls"
                "dns" in error -> "dns"
                "403" in error || "доступ отклонён" in error -> "auth"
                "connect" in error -> "connect"
                else -> "other"
            })
            location?.let {
                // A fix is used only if not mocked, not from the future, at most 30 seconds old
                // and with a finite, non-negative accuracy.
                if (!it.mock && now >= it.at && now - it.at <= 30_000 && it.accuracy.isFinite() && it.accuracy >= 0) {
                    val geo = JSONObject().put("lat", it.latitude).put("lon", it.longitude)
                        .put("accuracy_m", it.accuracy).put("age_ms", now - it.at)
                    if (it.speed.isFinite() && it.speed >= 0) geo.put("speed_mps", it.speed)
                    entry.put("geo", geo)
                }
            }
            batch.put(entry)
            val complete = batch.length() >= 30 || finalPhase != null || incident
            // Unchanged phases are written at most every 5 seconds.
            if (!complete && unchanged && lastPersist >= 0 && now - lastPersist < 5_000) return
            persist(complete)
            lastPersist = now
            kick(context)
        } catch (_: Exception) {
            // Sampling failures are ignored.
        }
    }

    private fun persist(complete: Boolean) {
        val dir = folder(context)
        // The sequence is zero-padded to 12 digits so name order matches sample order within a
        // session, e.g. "…-000000000030" sorts after "…-000000000000".
        val base = "$session-${String.format(Locale.ROOT, "%012d", batchFirst)}"
        val record = JSONObject().put("session", session).put("node", node).put("samples", batch)
            .put("scope", scope).put("incident", incident)
        // Shared with kick, so promotion and deletion never race a write or rename.
        synchronized(PcDiagnostics::class.java) {
            val temp = File(dir, "$base.pending")
            val file = AtomicFile(temp)
            var stream: FileOutputStream? = null
            try {
                stream = file.startWrite()
                // Each persist rewrites the whole batch so far into the same pending file;
                // failWrite restores the previous content.
                stream.write(encode(record))
                file.finishWrite(stream)
            } catch (error: Exception) {
                stream?.let(file::failWrite)
                throw error
            }
            if (complete) {
                if (!temp.renameTo(File(dir, "$base${if (incident) ".incident" else ""}.diag"))) {
                    throw IOException("Diagnostic queue unavailable")
                }
                batch = JSONArray()
                // The next chunk's name starts at the seq its first sample will get.
                batchFirst = seq
                incident = false
            }
            trim(dir)
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Queued before shutdown so the final sample still runs; the closed flag already stops the
        // scheduled samples.
        sampler.execute {
            val phase = if (TunnelService.connection.phase == ConnectionState.Phase.ERROR) "error" else "disconnected"
            sample(phase)
            LIVE.remove(session)
            kick(context)
        }
        sampler.shutdown()
    }

    companion object {
        private val SENDER = Executors.newSingleThreadExecutor()
        private val SENDING = AtomicBoolean()
        private val LIVE = Collections.synchronizedSet(HashSet<String>())
        @Volatile private var nextSend = 0L
        @JvmStatic fun forNode(node: String?) = node?.startsWith("pc-") == true

        @JvmStatic private fun scope(subscription: String) = MessageDigest.getInstance("SHA-256")
            .digest(subscription.toByteArray(StandardCharsets.UTF_8)).joinToString("") {
                String.format(Locale.ROOT, "%02x", it.toInt() and 0xff)
            }

        /**
         * Negative counters mean unsupported and are stored as JSON null.
         */
        @JvmStatic private fun counter(value: Long): Any = if (value < 0) JSONObject.NULL else value

        @JvmStatic private fun folder(context: Context): File {
            val value = File(context.noBackupFilesDir, "pc-diagnostics")
            if (!value.isDirectory && !value.mkdirs()) throw IOException("Diagnostic storage unavailable")
            return value
        }

        @JvmStatic private fun encode(value: JSONObject): ByteArray {
            val buffer = ByteArrayOutputStream()
            GZIPOutputStream(buffer).use { it.write(value.toString().toByteArray(StandardCharsets.UTF_8)) }
            return PairingStore.seal(buffer.toByteArray())
        }

        @JvmStatic private fun read(file: File): JSONObject {
            if (file.length() > 128 * 1024) throw IOException("Invalid diagnostic chunk")
            // Sealed chunks are capped at 128 KiB and the unpacked JSON at 64 KiB.
            val packed = AtomicFile(file).openRead().use { it.readBounded(128 * 1024).toByteArray() }
            val raw = GZIPInputStream(ByteArrayInputStream(PairingStore.unseal(packed))).use {
                it.readBounded(64 * 1024)
            }
            return JSONObject(raw.toString(StandardCharsets.UTF_8.name()))
        }

        /** Reads the whole stream, failing once more than [limit] bytes arrive. */
        private fun InputStream.readBounded(limit: Int): ByteArrayOutputStream {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = read(buffer)
                if (read == -1) break
                // Checked before writing, so the buffer never holds more than the limit.
                if (out.size() + read > limit) throw IOException()
                out.write(buffer, 0, read)
            }
            return out
        }

        @JvmStatic private fun trim(folder: File) {
            val files = folder.listFiles { _, name -> name.endsWith(".diag") } ?: return
            // Regular chunks are dropped before incident chunks, oldest first.
            Arrays.sort(files, Comparator.comparing<File, Boolean> { ".incident." in it.name }
                .thenComparingLong(File::lastModified))
            // Anything older than 30 days is deleted; the rest is deleted in sorted order only
            // while the total exceeds 32 MiB. Example: 40 MiB of chunks loses regular ones, oldest
            // first, until at most 32 MiB remain.
            val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)
            var total = files.sumOf(File::length)
            for (file in files) {
                if (file.lastModified() < cutoff || total > 32L * 1024 * 1024) {
                    val size = file.length()
                    if (file.delete()) total -= size
                }
            }
        }

        @JvmStatic fun kick(context: Context) {
            if (SystemClock.elapsedRealtime() < nextSend) return
            // One upload run at a time; the 15-second spacing is set only by the caller that wins.
            if (!SENDING.compareAndSet(false, true)) return
            nextSend = SystemClock.elapsedRealtime() + 15_000
            val app = context.applicationContext
            SENDER.execute {
                try {
                    val subscription = TunnelAccount.subscription(app)
                    // Without a subscription nothing is sent and chunks stay queued.
                    if (subscription.isEmpty()) return@execute
                    val expected = scope(subscription)
                    val dir = folder(app)
                    val files = synchronized(PcDiagnostics::class.java) {
                        dir.listFiles { _, name -> name.endsWith(".pending") }?.forEach {
                            // Session ids are 32 hex characters, so this prefix is the owning
                            // session. Pending chunks of sessions no longer live in this process
                            // are promoted to .diag; live ones are skipped because their writer
                            // still rewrites them.
                            if (it.name.substring(0, 32) !in LIVE) it.renameTo(File(dir, it.name.replace(".pending", ".diag")))
                        }
                        dir.listFiles { _, name -> name.endsWith(".diag") }
                    } ?: return@execute
                    Arrays.sort(files, Comparator.comparing(File::getName))
                    var sent = 0
                    for (file in files) {
                        // Unreadable chunks are skipped, not deleted; trim removes them by age or
                        // size.
                        val record = try { read(file) } catch (_: Exception) { continue }
                        if (expected != record.optString("scope")) continue
                        // Stops if the subscription changed mid-run, so no chunk is sent under
                        // another account.
                        if (subscription != TunnelAccount.subscription(app)) return@execute
                        val response = TunnelAccount.portal(app, "diagnostic-upload", record, subscription)
                        val samples = record.getJSONArray("samples")
                        // A chunk is deleted only once the server's accepted seq reaches its last
                        // sample; otherwise it is sent again later.
                        if (response.optLong("accepted", -1) >= samples.getJSONObject(samples.length() - 1).getLong("seq")) {
                            synchronized(PcDiagnostics::class.java) { file.delete() }
                        }
                        // At most 6 uploads per run.
                        if (++sent >= 6) return@execute
                    }
                } catch (_: Exception) {
                } finally {
                    SENDING.set(false)
                }
            }
        }
    }
}
