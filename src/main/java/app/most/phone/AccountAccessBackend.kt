/*
 * Connects AccessCheck to MainActivity's account: fetch reads the account through TunnelAccount
 * with the save flag, and probe resolves the paired route from those profiles and tests it on a
 * SocketBridge.
 */
package app.most.phone

import org.json.JSONObject

/**
 * Fetches the account and probes the paired route; the SocketBridge is closed after each probe.
 */
internal class AccountAccessBackend constructor(
    private val activity: MainActivity,
    private val save: Boolean
) : AccessCheck.Backend {
    override fun fetch(): JSONObject {
        return TunnelAccount.fetch(activity, save)
    }

    override fun probe(profiles: JSONObject) {
        val route = TunnelAccount.pairing(activity, profiles)
        SocketBridge(route).use { it.probe() }
    }
}
