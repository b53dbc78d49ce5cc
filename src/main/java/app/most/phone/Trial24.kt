/*
 * Keeps one trial record per portal subscription in PairingStore, under a hashed key. The record
 * decides whether payment is allowed and drives a one-time message. remember merges incoming
 * state, never lowering a trial's rank for the same id, and keeps payment_allowed once it is true.
 * current, allowed, message and show all read the record for the active subscription.
 */
package app.most.phone

import android.content.Context
import java.security.MessageDigest
import kotlin.jvm.JvmStatic
import org.json.JSONObject

internal object Trial24 {
    // Progress order of trial states; a stored state is never replaced by a lower one.
    private val rank = mapOf(
        "awaiting_binding" to -1,
        "pending" to 0,
        "granted" to 1,
        "running" to 2,
        "completed" to 3,
        "rejected" to 3,
        "already_tested" to 3,
    )

    /**
     * The key is a hex SHA-256 digest of the scope, so the raw subscription string never appears
     * as a store key.
     */
    private fun key(scope: String): String =
        "trial24:${MessageDigest.getInstance("SHA-256").digest(scope.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }}"

    @JvmStatic
    @Synchronized
    fun remember(
        context: Context,
        value: JSONObject?,
        scope: String = TunnelAccount.portalSubscription(context),
    ) {
        // An empty scope, a null value or a state missing from rank is ignored.
        if (scope.isEmpty() || value == null || value.optString("state") !in rank) return
        // The id must be exactly 32 lowercase hex characters.
        if (!value.optString("id").matches(Regex("[a-f0-9]{32}"))) return
        val scope = key(scope)
        val old = runCatching { JSONObject(PairingStore.loadValue(context, scope)) }
            .getOrDefault(JSONObject())
        // awaiting_binding never overwrites any other known state, even when the trial id differs.
        if (value.optString("state") == "awaiting_binding" &&
            old.optString("state") in rank && old.optString("state") != "awaiting_binding"
        ) return
        val next = JSONObject(value.toString())
        // Rank is compared only when the ids match; a new id replaces the stored record outright.
        // For example, a stored "running" (2) followed by "pending" (0) with the same id is
        // discarded.
        if (old.optString("id") == value.optString("id")) {
            val oldRank = rank[old.optString("state")] ?: -1
            val nextRank = rank[value.optString("state")] ?: -1
            if (oldRank > nextRank) return
            if (old.optBoolean("payment_allowed")) next.put("payment_allowed", true)
        }
        // The store is written only when the merged record actually changed.
        if (old.toString() != next.toString()) PairingStore.saveValue(context, scope, next.toString())
    }

    @JvmStatic
    fun current(context: Context): JSONObject {
        val subscription = TunnelAccount.portalSubscription(context)
        if (subscription.isEmpty()) return JSONObject()
        return runCatching { JSONObject(PairingStore.loadValue(context, key(subscription))) }
            .getOrDefault(JSONObject())
    }

    @JvmStatic
    fun allowed(context: Context): Boolean = current(context).opt("payment_allowed") != false

    @JvmStatic
    fun message(context: Context): String =
        current(context).optString("message").take(1_600).ifEmpty {
            "Пополнение будет возможно после удачного подключения."
        }

    @JvmStatic
    fun show(activity: MainActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val value = current(activity)
        val state = value.optString("state")
        // The message is shown only for the pending, granted, running and rejected states.
        if (state !in rank || state == "completed" || state == "already_tested" ||
            state == "awaiting_binding"
        ) return
        // granted and running share the "free" suffix, so moving from one to the other does not
        // show the message again.
        val suffix = if (state == "pending" || state == "rejected") state else "free"
        val dialog = "trial24-shown:${value.optString("id")}:$suffix"
        if (PairingStore.loadValue(activity, dialog) == "1") return
        // The flag is saved before the message is shown, so it appears at most once for each trial
        // id and suffix.
        PairingStore.saveValue(activity, dialog, "1")
        activity.showTrial24Message(message(activity))
    }
}
