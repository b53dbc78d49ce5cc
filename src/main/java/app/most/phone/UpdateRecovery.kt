/*
 * Stores a JSON snapshot of the version, time, enabled flag, active subscription id and selected
 * server, and later restarts TunnelService only if every field still matches the current state.
 */
package app.most.phone

import android.content.Context
import android.content.Intent
import android.net.VpnService
import org.json.JSONObject

/** Resumes an interrupted protected connection exactly once after Android replaces the package. */
object UpdateRecovery {
    private const val KEY = "update-resume"
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    private const val TTL = 24L * 60L * 60L * 1_000L

    @JvmStatic
    fun remember(context: Context, version: Int) {
        PairingStore.saveValue(
            context,
            KEY,
            JSONObject()
                .put("version", version)
                .put("created", System.currentTimeMillis())
                .put("enabled", PairingStore.desired(context))
                .put("subscription", Subscriptions.active(context)?.optString("id").orEmpty())
                .put("server", Subscriptions.selected(context))
                .toString(),
        )
    }

    @JvmStatic
    fun clear(context: Context) {
        PairingStore.saveValue(context, KEY, "")
    }

    @Synchronized
    @JvmStatic
    fun resume(context: Context): Boolean {
        return try {
            val raw = PairingStore.loadValue(context, KEY)
            if (raw.isEmpty()) return false
            val marker = JSONObject(raw)
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            // A marker written by a newer version is left stored, not cleared.
            if (version < marker.optInt("version")) return false
            val age = System.currentTimeMillis() - marker.optLong("created")
            // Age must fall between 0 and TTL, so a clock set back before the creation time also
            // fails this check.
            val valid = version == marker.optInt("version") &&
                age in 0..TTL &&
                marker.optBoolean("enabled") &&
                PairingStore.desired(context) &&
                marker.optString("subscription").isNotEmpty() &&
                marker.optString("subscription") == Subscriptions.active(context)?.optString("id") &&
                marker.optString("server").isNotEmpty() &&
                marker.optString("server") == Subscriptions.selected(context) &&
                !TunnelService.running &&
                !TunnelService.connection.busy() &&
                VpnService.prepare(context) == null
            if (valid) {
                context.startForegroundService(Intent(context, TunnelService::class.java).setAction("resume"))
                clear(context)
                return true
            }
            // Cleared on both paths, so each marker gets one attempt. An exception skips clearing
            // and leaves the marker stored.
            clear(context)
            false
        } catch (_: Exception) {
            false
        }
    }
}
