/*
 * Stores an explicit app role, owner or user, in private preferences, while owner() is decided by
 * whether TunnelAccount has an owner subscription. migrate turns earlier account data into that
 * role.
 */
package app.most.phone

import android.content.Context
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object ClientRole {
    @JvmStatic fun get(context: Context): String =
        context.getSharedPreferences("client-role", Context.MODE_PRIVATE).getString("role", "") ?: ""

    @JvmStatic fun owner(context: Context): Boolean =
        TunnelAccount.ownerSubscription(context).isNotEmpty()

    @JvmStatic fun cabinetAvailable(context: Context): Boolean = owner(context)

    @JvmStatic fun set(context: Context, role: String) {
        // Other values throw IllegalArgumentException; a failed synchronous commit throws
        // IllegalStateException.
        require(role == "owner" || role == "user")
        check(
            context.getSharedPreferences("client-role", Context.MODE_PRIVATE)
                .edit()
                .putString("role", role)
                .commit()
        )
    }

    /** Переносит прежний выбор user/owner на явную роль приложения. */
    @JvmStatic fun migrate(context: Context) {
        if (owner(context)) { set(context, "owner"); return }
        val subscription = TunnelAccount.subscription(context)
        val cached = TunnelAccount.cached(context)
        // Unparseable or missing JSON and an empty role all fall back to the cached account's
        // role.
        val portalRole = runCatching { JSONObject(PairingStore.loadValue(context, "portal-account")) }
            .getOrNull()
            ?.optString("role")
            ?.takeIf { it.isNotEmpty() }
            ?: cached.optString("role")
        if (portalRole == "owner" && TunnelAccount.nativeLink(subscription)) {
            PairingStore.saveValue(context, "owner-subscription", subscription)
        }
        set(context, if (owner(context)) "owner" else "user")
    }
}
