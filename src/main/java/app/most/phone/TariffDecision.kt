/*
 * Picks the next step for a route: consent when there is no pricing plan; connect when the plan is
 * available and its tier matches (and, for "own", its node matches too); otherwise select.
 */
package app.most.phone

import kotlin.jvm.JvmStatic
import org.json.JSONObject

internal object TariffDecision {
    enum class Action { CONSENT, SELECT, CONNECT }

    @JvmStatic
    fun forRoute(pricing: JSONObject?, tier: String, node: String): Action {
        val plan = pricing?.optJSONObject("plan") ?: return Action.CONSENT
        return if (plan.optBoolean("available") && tier == plan.optString("tier") &&
            (tier != "own" || node == plan.optString("node"))
        ) Action.CONNECT else Action.SELECT
    }
}
