/*
 * Fetches the selected tunnel account's record again to renew the pairing without changing node or
 * device. It captures an attempt token and the selected account before the fetch and checks both
 * again afterwards, so a reply that arrives after either changed is rejected. The record must be
 * approved, must have no stale catalog and no access reason, and must carry a ticket with a
 * positive iat and an exp later than iat. Only after all of these checks pass are the profiles
 * stored and the pairing returned.
 */
package app.most.phone

import android.content.Context
import java.io.IOException
import kotlin.jvm.Throws

object FallbackAccess {
    @JvmStatic
    @Throws(Exception::class)
    fun refresh(context: Context, previous: Pairing): Pairing {
        val attempt = ConnectionAccess.begin(context)
        val account = TunnelAccount.selected(context)
        val body = TunnelAccount.fetch(context)
        if (!ConnectionAccess.current(context, attempt) || account != TunnelAccount.selected(context))
            throw IOException("Подключение изменилось во время проверки")
        if (body.optString("state") != "approved" || body.optBoolean("catalog_stale") ||
            body.optString("access_reason").isNotEmpty())
            // Uses the server's message when present, otherwise the default text.
            throw TunnelAccount.AccountError(body.optString("message", "Сервер не подтвердил доступ устройства"))
        val pairing = TunnelAccount.pairing(context, body)
        if (pairing.node != previous.node || pairing.device != previous.device)
            throw IOException("Параметры устройства изменились. Подключитесь снова.")
        // For example, iat 100 with exp 100 is rejected, while exp 160 passes.
        if (ConnectionAccess.ticketTime(pairing, "iat") <= 0 ||
            ConnectionAccess.ticketTime(pairing, "exp") <= ConnectionAccess.ticketTime(pairing, "iat"))
            throw IOException("Сервер не выдал свежий пропуск подключения")
        // Reached only after every check above, so profiles are written only for a reply that
        // passed all of them.
        ConnectionAccess.rememberProfiles(context, attempt, body)
        return pairing
    }
}
