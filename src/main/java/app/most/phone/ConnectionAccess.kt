/*
 * Keeps a cached, verified access grant for each subscription and device scope, so a connection
 * can start without asking the server again. A per-scope revision counter in private preferences
 * acts as the guard: begin records it in an Attempt, every write checks it with current, and
 * invalidate bumps it and clears the grant, which turns any attempt in flight stale. refresh
 * fetches the server catalogue and the account, then stores them through rememberProfiles and
 * remember. cached reads the grant back and rejects it after a reboot, after its duration has run
 * out, or when the tariff or ticket no longer allows the selected route.
 */
package app.most.phone

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Base64
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

object ConnectionAccess {
    /**
     * Snapshot taken by begin: the scope and its revision decide whether later writes may land,
     * and the monotonic time, wall time and boot count become the start of any grant remember
     * stores.
     */
    data class Attempt(
        val scope: String,
        val revision: Long,
        val elapsed: Long,
        val wall: Long,
        val boot: Int
    )

    /**
     * checkedAt is the monotonic time stored with the grant; serverNow is the stored server time
     * plus the time since then.
     */
    data class Grant(
        val profiles: JSONObject,
        val account: JSONObject,
        val checkedAt: Long,
        val serverNow: Long
    )

    /** Increments whenever verified cached profiles change. */
    @Volatile
    var updateRevision = 0L
        private set

    /**
     * Holds only the revision counters, keyed by the bare scope; the grant JSON lives in
     * PairingStore under key(scope).
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences("connection-access", Context.MODE_PRIVATE)

    /**
     * Gives -1 when the count cannot be read; readCached compares it with the stored value, so a
     * changed boot count drops the grant.
     */
    private fun boot(context: Context) =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    private fun key(scope: String) = "connection-access:$scope"

    @JvmStatic
    fun scope(context: Context): String = Subscriptions.id(
        "${TunnelAccount.subscription(context)}\n" +
            "${TunnelAccount.hwid(context)}\n" +
            TunnelAccount.deviceSecret(context)
    )

    /** Invalidates the verified grant of the given subscription on this device. */
    @JvmStatic
    fun forget(context: Context, source: String) {
        // Builds a scope id from the given source in the same newline-joined layout as scope, so
        // another subscription's grant can be dropped. Nothing is invalidated when either stored
        // value is empty.
        val hwid = PairingStore.loadValue(context, "tunnel-hwid")
        val secret = PairingStore.loadValue(context, "device-secret")
        if (hwid.isNotEmpty() && secret.isNotEmpty()) {
            invalidate(context, Subscriptions.id("$source\n$hwid\n$secret"))
        }
    }

    /**
     * Synchronized with invalidate, so the scope and revision in an Attempt describe one state.
     */
    @Synchronized
    @JvmStatic
    fun begin(context: Context): Attempt = scope(context).let { scope ->
        Attempt(
            scope, prefs(context).getLong(scope, 0L),
            SystemClock.elapsedRealtime(), System.currentTimeMillis(), boot(context)
        )
    }

    /**
     * Turns false once invalidate has bumped the counter or the configuration now maps to another
     * scope; refresh checks it again after each network call.
     */
    @Synchronized
    @JvmStatic
    fun current(context: Context, attempt: Attempt) =
        scope(context) == attempt.scope && prefs(context).getLong(attempt.scope, 0L) == attempt.revision

    @Synchronized
    @JvmStatic
    fun invalidate(context: Context, scope: String = scope(context)) {
        // commit writes synchronously, so the new revision is stored before the grant is cleared,
        // and earlier attempts fail current from then on.
        prefs(context).edit()
            .putLong(scope, prefs(context).getLong(scope, 0L) + 1)
            .commit()
        PairingStore.saveValue(context, key(scope), "")
    }

    /**
     * Null when the field is missing or unparsable, or the amount is negative.
     */
    private fun money(value: JSONObject, key: String) =
        runCatching { BigDecimal(value.getString(key)).takeIf { it.signum() >= 0 } }.getOrNull()

    /** Seconds of access left: until the next charge plus the whole days the balance still covers. */
    @JvmStatic
    fun remainingSeconds(pricing: JSONObject, serverNow: Long): Long {
        // Example: renewal 4600, serverNow 1000 gives 3600 s; balance 10, daily 2, reserve 3,
        // next-day price 2 for 2 devices gives nextReserve 4; today paid makes required 1;
        // (10-1)/4 rounds down to 2 days; result 3600+2*86400 = 176400.
        val plan = pricing.optJSONObject("plan")
            ?: return 0L
        if (!plan.optBoolean("available")) return 0L
        val renewal = plan.optLong("next_at", pricing.optLong("next_price_at"))
        val period = pricing.optLong("period_seconds", 86_400L)
        // Only a one-day charge period is handled; any other period or an unknown server time
        // yields zero.
        if (serverNow <= 0L || period != 86_400L) return 0L
        val seconds = renewal - serverNow
        if (seconds !in 1..period) return 0L
        val balance = money(pricing, "available_balance") ?: return seconds
        val daily = money(pricing, "daily_price") ?: return seconds
        val reserve = money(pricing, "maximum_daily_price") ?: return seconds
        val nextDaily = money(pricing, "next_day_price") ?: daily
        val nextDevices = pricing.optInt("next_day_device_count", pricing.optInt("active_devices", 1))
        // A device count outside 1..100000 or a zero reserve leaves only the time until the
        // charge.
        if (nextDevices !in 1..100_000 || reserve.signum() <= 0) return seconds
        val nextReserve = reserve.max(nextDaily.multiply(BigDecimal(nextDevices)))
        // Reserve still held back; today's price counts towards it once today is paid.
        val required = reserve.subtract(when {
            pricing.optBoolean("today_paid") -> daily
            else -> BigDecimal.ZERO
        }).max(BigDecimal.ZERO)
        // Whole days only, capped at 36500, so the multiplication below stays bounded.
        val reservedDays = (balance.subtract(required).max(BigDecimal.ZERO)
            .divide(nextReserve, 0, RoundingMode.DOWN)).min(BigDecimal(36_500)).toLong()
        return seconds + reservedDays * period
    }

    /** Reads a numeric field from the access token's payload, or 0 when it cannot be read. */
    @JvmStatic
    fun ticketTime(pairing: Pairing, field: String) = runCatching {
        // Decodes the segment before the first dot as URL-safe Base64 JSON; a missing field also
        // reads as 0.
        val payload = Base64.getUrlDecoder().decode(pairing.accessToken.substringBefore('.'))
        JSONObject(String(payload)).optLong(field)
    }.getOrElse { 0L }

    /**
     * Accepted only when the plan names no device or names this pairing's device.
     */
    private fun devicePlan(pairing: Pairing, account: JSONObject) =
        account.optJSONObject("tunnel")?.optJSONObject("plan")
            ?.takeIf { it.optString("device_id").let { device -> device.isEmpty() || device == pairing.device } }

    /** Returns a copy of the account with the pricing fields merged into its tunnel object. */
    @JvmStatic
    @Throws(JSONException::class)
    fun withDevicePricing(account: JSONObject, pricing: JSONObject): JSONObject {
        // The string round trip gives a deep copy, so the caller's account is untouched; pricing
        // keys overwrite same-named tunnel keys.
        val next = JSONObject(account.toString())
        val tunnel = next.optJSONObject("tunnel") ?: JSONObject()
        pricing.keys().forEach { name -> tunnel.put(name, pricing.get(name)) }
        return next.put("tunnel", tunnel)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(Exception::class)
    fun refresh(
        context: Context,
        attempt: Attempt,
        verifyConnectedRoute: ((Pairing) -> Unit)? = null
    ): Pairing? {
        // Each await on the network is followed by a current check, so a refresh that was
        // invalidated meanwhile returns null instead of storing anything.
        if (!current(context, attempt)) return null
        ConnectionDiagnostics.record("access", "checking")
        val profiles = NativeRoute.catalogue(TunnelAccount.fetch(context))
        if (!current(context, attempt)) return null
        if (profiles.optString("state") != "approved" || (profiles.optJSONArray("servers")?.length() ?: 0) == 0)
            throw TunnelAccount.AccountError(profiles.optString("message", "Доступ не подтверждён"))
        // A denial reason revokes the grant before reporting it, so cached stops granting right
        // away.
        if (profiles.optString("access_reason").isNotEmpty()) {
            invalidate(context, attempt.scope)
            throw TunnelAccount.AccountError(
                profiles.optString("message", "Доступ устройства не подтверждён"),
                profiles.optString("access_reason")
            )
        }
        val pairing = TunnelAccount.pairing(context, profiles)
        // The catalogue is stored even if the account fetch below fails; the Boolean result is
        // ignored.
        rememberProfiles(context, attempt, profiles)
        val fresh = TunnelAccount.portal(context, "account",
            JSONObject().put("device_plan", true), TunnelAccount.subscription(context))
        if (!current(context, attempt)) return null
        // A plan that exists but is unavailable revokes the grant.
        devicePlan(pairing, fresh)?.takeIf { !it.optBoolean("available") }?.let {
            invalidate(context, attempt.scope)
            throw TunnelAccount.AccountError("Недостаточно средств или тариф отключён")
        }
        val account = if (
            devicePlan(pairing, fresh) == null && verifyConnectedRoute != null
        ) {
            // Without a fresh device plan, the plan cached for this exact attempt may stand in
            // until the next charge once the connected route has been verified.
            val cached = runCatching {
                JSONObject(PairingStore.loadValue(context, key(attempt.scope)))
            }.getOrNull()?.takeIf { it.optLong("revision", -1L) == attempt.revision }
                ?.optJSONObject("account")
            val cachedPlan = cached?.let { devicePlan(pairing, it) }
            val tunnel = fresh.optJSONObject("tunnel")
            // Falls back to the token's issue time when the response has no server time.
            val serverNow = fresh.optLong("server_now", ticketTime(pairing, "iat"))
            val renewal = (tunnel?.optLong("next_price_at") ?: 0L) - serverNow
            // Example: next_price_at 5000 and serverNow 1400 give renewal 3600, within one day, so
            // an available cached plan may be reused after verifyConnectedRoute returns without
            // throwing.
            val vless = cachedPlan?.optBoolean("available") == true &&
                serverNow > 0L && renewal in 1..86_400L
            if (vless && current(context, attempt)) {
                verifyConnectedRoute(pairing)
                // next_at is set back to the absolute renewal time, which remainingSeconds needs.
                withDevicePricing(fresh, JSONObject().put("plan", JSONObject(cachedPlan.toString())
                    .put("next_at", renewal + serverNow)))
            } else fresh
        } else fresh
        // A grant is stored only when some device plan exists, fresh or reused.
        if (devicePlan(pairing, account) != null) remember(context, attempt, profiles, account)
        // The portal copy keeps the fresh account, not the one merged from the cache.
        if (TunnelAccount.subscription(context) == TunnelAccount.portalSubscription(context))
            PairingStore.saveValue(context, "portal-account", fresh.toString())
        ConnectionDiagnostics.record("access", "checked")
        return pairing
    }

    @Synchronized
    @JvmStatic
    @Throws(Exception::class)
    fun rememberProfiles(context: Context, attempt: Attempt, profiles: JSONObject): Boolean {
        // Stale attempts, unapproved or stale catalogues and denied access store nothing.
        if (
            !current(context, attempt) || profiles.optString("state") != "approved" ||
            profiles.optBoolean("catalog_stale") || profiles.optString("access_reason").isNotEmpty()
        ) return false
        val normalized = NativeRoute.catalogue(profiles)
        val selectedId = TunnelAccount.selected(context)
        // The selected row must exist and its code must parse, or nothing is saved.
        val selected = serverRow(selectedId, normalized)
            ?: return false
        val selectedPairing = runCatching { Pairing(selected.getString("code")) }.getOrNull()
            ?: return false
        val verified = runCatching {
            JSONObject(PairingStore.loadValue(context, key(attempt.scope)))
        }.getOrNull()?.takeIf { it.optLong("revision", -1L) == attempt.revision }
        // When the grant for this revision holds the old row, its device, node and tier must
        // match; otherwise the method returns without saving, so the grant keeps its old profiles.
        if (verified != null) {
            verified.optJSONObject("profiles")
                ?.let { old -> serverRow(selectedId, old) }?.let { oldSelected ->
                    runCatching { Pairing(oldSelected.getString("code")) }.getOrNull()?.let { pairing ->
                        // A changed route for the selected row cannot inherit the old grant.
                        if (
                            pairing.device != selectedPairing.device ||
                            pairing.node != selectedPairing.node ||
                            oldSelected.optString("tier", "cloud") != selected.optString("tier", "cloud")
                        ) return false
                        verified.put("profiles", normalized)
                        PairingStore.saveValue(context, key(attempt.scope), verified.toString())
                    }
                }
        }
        // Saved whether or not a grant exists, and updateRevision tells readers that profiles
        // changed.
        PairingStore.saveValue(context, "profiles", normalized.toString())
        updateRevision += 1
        return true
    }

    private fun serverRow(selectedId: String, profiles: JSONObject) =
        profiles.optJSONArray("servers")?.let { servers -> (0 until servers.length()).map { servers.getJSONObject(it) } }
            ?.firstOrNull { it.optString("id") == selectedId }

    @Synchronized
    @JvmStatic
    @Throws(Exception::class)
    fun remember(context: Context, attempt: Attempt, profiles: JSONObject, account: JSONObject): Boolean {
        if (
            !current(context, attempt) || profiles.optString("state") != "approved" ||
            profiles.optBoolean("catalog_stale")
        ) return false
        val normalizedProfiles = NativeRoute.catalogue(profiles)
        val pairing = runCatching {
            TunnelAccount.pairing(context, profiles)
        }.getOrNull() ?: return false
        if (devicePlan(pairing, account) == null) return false
        val tunnel = account.optJSONObject("tunnel") ?: return false
        // Same server-time fallback as in refresh, so duration and server_now agree.
        val serverNow = account.optLong("server_now", ticketTime(pairing, "iat"))
        val remaining = remainingSeconds(tunnel, serverNow)
        // No time left revokes any earlier grant instead of keeping it.
        if (remaining <= 0L) {
            invalidate(context, attempt.scope)
            return false
        }
        // duration is in milliseconds and is measured by readCached from the attempt's elapsed and
        // wall times.
        PairingStore.saveValue(
            context, key(attempt.scope),
            JSONObject()
                .put("v", 1)
                .put("verified", true)
                .put("revision", attempt.revision)
                .put("elapsed", attempt.elapsed)
                .put("wall", attempt.wall)
                .put("boot", attempt.boot)
                .put("duration", remaining * 1000)
                .put("server_now", serverNow)
                .put("profiles", normalizedProfiles)
                .put("account", account)
                .toString()
        )
        if (TunnelAccount.subscription(context) == TunnelAccount.portalSubscription(context))
            PairingStore.saveValue(context, "portal-account", account.toString())
        updateRevision += 1
        return true
    }

    /** Returns the still valid grant cached for the current configuration, or null. */
    @JvmStatic
    @JvmOverloads
    fun cached(context: Context, requireMost: Boolean = false): Grant? {
        // External subscriptions and an empty subscription never use the cache.
        if (TunnelAccount.subscription(context).isEmpty() || Subscriptions.external(context))
            return null
        return readCached(context, requireMost)
    }

    @Synchronized
    private fun readCached(context: Context, requireMost: Boolean): Grant? = runCatching {
        val scope = scope(context)
        val root = JSONObject(PairingStore.loadValue(context, key(scope)))
        // Every failed check or parse error yields null through runCatching.
        if (root.optInt("v") != 1 || !root.optBoolean("verified") ||
            root.getLong("revision") != prefs(context).getLong(scope, 0L) ||
            root.getInt("boot") != boot(context)) return null
        val elapsed = SystemClock.elapsedRealtime() - root.getLong("elapsed")
        val wall = System.currentTimeMillis() - root.getLong("wall")
        // Wall time may go back up to 2 s. Example: duration 176400000 ms, elapsed 1000000, wall
        // 1002000: the larger value, 1002000, is below the duration, so the grant stays valid.
        if (elapsed < 0 || wall < -2_000 || maxOf(elapsed, wall) >= root.getLong("duration")) return null
        val cachedProfiles = root.getJSONObject("profiles")
        val profiles = NativeRoute.catalogue(cachedProfiles)
        // Identity comparison: the grant is rewritten only when normalizing returns a new object,
        // and a failed write is ignored.
        if (profiles !== cachedProfiles) {
            root.put("profiles", profiles)
            runCatching {
                PairingStore.saveValue(context, key(scope), root.toString())
            }
        }
        val servers = profiles.getJSONArray("servers")
        val selectedId = TunnelAccount.selected(context)
        val selected = (0 until servers.length()).map { servers.getJSONObject(it) }
            .firstOrNull { it.optString("id") == selectedId } ?: return null
        val pairing = Pairing(selected.getString("code"))
        val account = root.getJSONObject("account")
        if (devicePlan(pairing, account) == null) return null
        val tunnel = account.optJSONObject("tunnel")
        // The tariff must allow connecting over the selected route.
        if (
            TariffDecision.forRoute(tunnel, selected.optString("tier", "cloud"),
                pairing.node) != TariffDecision.Action.CONNECT
        ) return null
        // Server time estimated from the larger of the two clock gaps, in seconds.
        val checked = root.getLong("server_now") + maxOf(elapsed, wall) / 1000
        // A VLESS route skips the ticket expiry check unless requireMost is set.
        val xray = selected.optJSONObject("xray")?.optString("protocol")
        val protected = !requireMost && xray == "vless"
        // The ticket must outlive that estimate by more than 10 seconds.
        if (!protected && ticketTime(pairing, "exp") <= checked + 10) return null
        // checkedAt is the monotonic time of the attempt that stored the grant, not of this read.
        Grant(profiles, account, root.getLong("elapsed"), checked)
    }.getOrNull()
}
