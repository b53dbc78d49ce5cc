/*
 * Keeps all subscriptions in one JSON document under the PairingStore key "subscriptions-v1",
 * holding an "items" array and an "active" id, and each change parses the whole document, edits it
 * and writes it back. The shown code tells apart entries of kind "h2" and "vless". A vless entry
 * keeps its own servers and selected route. For h2, the live source, profiles and route sit in
 * TunnelAccount and PairingStore, so activate copies them into the outgoing entry before loading
 * the target's. Most methods are @Synchronized on the object, so their read-modify-write steps do
 * not interleave with one another.
 */
package app.most.phone

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest

/** Stores the saved subscriptions and which one of them is active. */
object Subscriptions {
    /**
     * Only the first entry with this source is updated, and nothing is written if none matches. An
     * empty reason also stores an empty message, so a cleared notice keeps no old text.
     */
    @Synchronized fun accessNotice(context: Context, source: String, reason: String, message: String) {
        list(context).firstOrNull { it.optString("source") == source }?.let { entry ->
            entry.put("access_reason", reason).put("access_message", if (reason.isEmpty()) "" else message)
            put(context, entry)
        }
    }

    /**
     * Missing or unparsable stored data, or any failure inside runCatching, yields an empty items
     * array instead of an exception.
     */
    private fun read(context: Context): JSONObject =
        runCatching { JSONObject(PairingStore.loadValue(context, "subscriptions-v1")) }
            .getOrDefault(JSONObject().put("items", JSONArray()))

    private fun write(context: Context, data: JSONObject) = PairingStore.saveValue(context, "subscriptions-v1", data.toString())
    /**
     * Gives the hex of the first 16 digest bytes, 32 characters, so the same source always maps to
     * the same id.
     */
    @JvmStatic fun id(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).take(16).joinToString("") { "%02x".format(it) }

    /**
     * Each call parses storage again, so edits to the returned objects persist only once they are
     * passed to put.
     */
    @JvmStatic @Synchronized fun list(context: Context): List<JSONObject> = read(context).optJSONArray("items").let { items ->
        if (items == null) emptyList() else (0 until items.length()).map(items::getJSONObject)
    }
    @JvmStatic @Synchronized fun active(context: Context): JSONObject? {
        val data = read(context)
        val items = data.optJSONArray("items") ?: return null
        return (0 until items.length()).map(items::getJSONObject).firstOrNull { it.optString("id") == data.optString("active") }
    }
    /**
     * Having no active subscription counts as not external, so callers then use TunnelAccount
     * data.
     */
    @JvmStatic fun external(context: Context) = active(context)?.optString("kind") == "vless"

    /**
     * For vless, the entry's servers are wrapped with state "approved", so callers read one object
     * for either kind.
     */
    @JvmStatic fun profiles(context: Context): JSONObject =
        if (external(context)) JSONObject()
            .put("state", "approved")
            .put("servers", active(context)?.optJSONArray("servers") ?: JSONArray())
        else TunnelAccount.cached(context)

    @JvmStatic fun selected(context: Context): String =
        if (external(context)) active(context)?.optString("selected").orEmpty() else TunnelAccount.selected(context)

    /**
     * The route is saved on the active entry for any kind, and also into TunnelAccount when the
     * entry is not vless or nothing is active.
     */
    @JvmStatic @Synchronized fun selectRoute(context: Context, route: String) {
        active(context)?.let { subscription -> put(context, subscription.put("selected", route)) }
        if (!external(context)) TunnelAccount.selected(context, route)
    }

    /**
     * Upsert by id: a match keeps its position and a new id is appended. The limit is checked
     * after the change, so replacing one of 100 entries succeeds, while adding a 101st throws
     * IllegalArgumentException before anything is written.
     */
    @JvmStatic @Synchronized fun put(context: Context, entry: JSONObject): String {
        val data = read(context)
        val updated = list(context).toMutableList().apply {
            val index = indexOfFirst { it.optString("id") == entry.getString("id") }
            if (index >= 0) this[index] = entry else add(entry)
        }
        require(updated.size <= 100) { "Можно сохранить до 100 подписок" }
        data.put("items", JSONArray(updated))
        write(context, data)
        return entry.getString("id")
    }

    @JvmStatic @Synchronized
    fun rememberH2(context: Context, source: String, name: String = "H2·VPN"): String {
        // Sources that TunnelAccount does not accept as native links fail with
        // IllegalArgumentException.
        require(TunnelAccount.nativeLink(source))
        // An existing entry with this source is stored again unchanged, and the given name is
        // ignored, so repeated calls never add duplicates.
        val entry = list(context).firstOrNull { it.optString("source") == source }
            ?: JSONObject().put("id", id(source)).put("kind", "h2").put("source", source).put("name", name)
        return put(context, entry)
    }

    @JvmStatic @Synchronized
    fun migrate(context: Context) {
        // Runs only on an empty store, so once any entry exists this does nothing.
        if (list(context).isNotEmpty()) return
        val source = TunnelAccount.subscription(context)
            .ifEmpty { return }
        val id = rememberH2(context, source)
        // Read again because rememberH2 has already written.
        write(context, read(context).put("active", id))
    }

    @JvmStatic @Synchronized
    fun activate(context: Context, id: String) {
        val target = list(context).firstOrNull { it.optString("id") == id }
            ?: throw IOException("Подписка удалена")
        val current = active(context)
        // Returns early if the target is already active. For h2 it also requires the live source
        // to match; otherwise the target's state is reloaded.
        if (current?.optString("id") == id &&
            (target.optString("kind") != "h2" || TunnelAccount.subscription(context) == target.optString("source"))
        ) return
        // Snapshots the live profiles and route into the outgoing h2 entry so activating it later
        // restores them.
        active(context)?.takeIf { it.optString("kind") == "h2" }?.let {
            put(context, it.put("profiles", TunnelAccount.cached(context)).put("selected", TunnelAccount.selected(context)))
        }
        if (target.optString("kind") == "h2") {
            TunnelAccount.subscription(context, target.getString("source"))
            // A target that was never snapshotted gets empty profiles.
            PairingStore.saveValue(context, "profiles", target.optJSONObject("profiles")?.toString().orEmpty())
            TunnelAccount.selected(context, target.optString("selected"))
        }
        // Reads again because the snapshot above may already have written.
        write(context, read(context).put("active", id))
    }

    @JvmStatic @Synchronized
    fun remove(context: Context, id: String) {
        // Computed before any change, since the entry is gone afterwards.
        val wasActive = active(context)?.optString("id") == id
        // Refuses to drop the active subscription while the tunnel runs or is wanted.
        if (wasActive && (TunnelService.running || PairingStore.desired(context)))
            throw IOException("Сначала отключите VPN")
        list(context).firstOrNull { it.optString("id") == id && it.optString("kind") == "h2" }
            ?.let { ConnectionAccess.forget(context, it.getString("source")) }
        // The list call inside reads storage again, after ConnectionAccess.forget.
        write(context, read(context)
            .put("items", JSONArray(list(context).filter { it.optString("id") != id })).apply {
                if (wasActive) {
                    remove("active")
                    // Removing the active entry also clears the live h2 source, profiles and
                    // route.
                    PairingStore.saveValue(context, "subscription", "")
                    PairingStore.saveValue(context, "profiles", "")
                    TunnelAccount.selected(context, "")
                }
            })
    }

    /** Removes the saved H2 subscriptions for a source and clears the live state if that source is current. */
    @JvmStatic @Synchronized
    fun leaveFamilyForCabinet(context: Context, source: String) {
        if (source.isEmpty()) return
        ConnectionAccess.forget(context, source)
        val data = read(context)
        val familyIds =
            list(context).filter { it.optString("kind") == "h2" && it.optString("source") == source }
                .map { it.getString("id") }
                .toSet()
        val kept = list(context).filter { !familyIds.contains(it.optString("id")) }
        data.put("items", JSONArray(kept))
        if (familyIds.contains(data.optString("active"))) {
            data.remove("active")
        }
        write(context, data)
        // Per-id "youtube:" values are cleared for each removed entry.
        familyIds.forEach { id -> PairingStore.saveValue(context, "youtube:$id", "") }
        // Live state is cleared and the tunnel marked not desired only when the current live
        // subscription is this source.
        if (TunnelAccount.subscription(context) == source) {
            listOf("subscription", "profiles").forEach { key -> PairingStore.saveValue(context, key, "") }
            TunnelAccount.selected(context, "")
            PairingStore.desired(context, false)
        }
    }

    /**
     * A missing route id falls back to the first server. For example, selected "x" with servers
     * [a, b] returns a. It throws when nothing is active, the servers array is missing, or it is
     * empty.
     */
    @JvmStatic fun selectedOutbound(context: Context): JSONObject {
        val entry = active(context) ?: throw IOException("Добавьте подписку")
        val servers = entry.optJSONArray("servers") ?: throw IOException("Добавьте подписку")
        val selected = selected(context)
        return (0 until servers.length()).map(servers::getJSONObject)
            .firstOrNull { it.optString("id") == selected } ?: servers.optJSONObject(0)
            ?: throw IOException("В подписке нет серверов")
    }
}
