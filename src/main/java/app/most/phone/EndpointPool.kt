/*
 * Keeps endpoint URLs, each with a System.nanoTime deadline before which it is skipped, and hands
 * out ready ones in rotating order. A URL joins the pool only through verified, which also clears
 * its block. failed blocks a known URL for 15 seconds, and next picks among unblocked URLs not yet
 * attempted. Streaming blocks are kept in a separate map. Every method is synchronized on the
 * instance, so the maps and cursor are read and written under one lock.
 */
package app.most.phone

import java.io.IOException
import java.net.URI

class EndpointPool {
    /**
     * The order in which URLs are first verified fixes the order that next and label walk.
     */
    private val endpoints = LinkedHashMap<String, Long>()
    /**
     * Not tied to endpoints: a URL missing here counts as deadline 0, so tryStream allows it.
     */
    private val streamUnavailable = HashMap<String, Long>()
    private var cursor = 0

    @Synchronized
    fun hasReady(): Boolean {
        val now = System.nanoTime()
        return endpoints.values.any { it <= now }
    }

    @Synchronized
    fun verified(url: String) {
        endpoints[url] = 0
    }

    @Synchronized
    fun tryStream(url: String): Boolean =
        System.nanoTime() >= (streamUnavailable[url] ?: 0L)

    @Synchronized
    fun streamFailed(url: String) {
        streamUnavailable[url] = System.nanoTime() + 60L * 1_000_000_000L
    }

    @Synchronized
    fun failed(url: String) {
        // Unknown URLs are ignored, so failed never adds an endpoint to the pool.
        if (endpoints.containsKey(url)) {
            endpoints[url] = System.nanoTime() + 15L * 1_000_000_000L
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun next(attempted: Set<String>): String {
        val now = System.nanoTime()
        val ready = ArrayList<String>()
        for ((url, blockedUntil) in endpoints) {
            if (blockedUntil <= now && url !in attempted) ready.add(url)
        }
        // "/pc/" endpoints are used only when nothing else is ready.
        if (ready.any { !URI.create(it).path.startsWith("/pc/") }) {
            ready.removeIf { URI.create(it).path.startsWith("/pc/") }
        }
        if (ready.isEmpty()) throw IOException("Доступные порты не ответили. Восстанавливаю связь… [HTTPS/NO_PORT]")
        // cursor keeps growing across calls, and floorMod keeps the index in range even after Int
        // overflow makes it negative. For example, with 3 ready URLs and cursor 4, index 1 is
        // returned.
        return ready[Math.floorMod(cursor++, ready.size)]
    }

    @Synchronized
    fun label(): String {
        val now = System.nanoTime()
        val ports = ArrayList<String>()
        for ((url, blockedUntil) in endpoints) {
            // A URL without an explicit port is shown as 443, and repeated ports collapse, so two
            // ready URLs on 443 give "Порты: 443".
            if (blockedUntil <= now) URI.create(url).port.let { if (it < 0) 443 else it }.toString().also {
                if (it !in ports) ports.add(it)
            }
        }
        return if (ports.isEmpty()) "Поиск доступного порта" else "Порты: ${ports.joinToString(", ")}"
    }
}
