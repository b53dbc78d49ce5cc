package app.most.phone

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors
import org.json.JSONObject

/** Fetches the owner's pending Tube requests into "tube-inbox", which TubeRequests.show reads. */
class TubePushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val context = applicationContext
        work.execute {
            try {
                val account = TunnelAccount.ownerSubscription(context)
                if (ClientRole.owner(context) && account.isNotEmpty()) {
                    val inbox = TunnelAccount.portal(context, "tube-requests", JSONObject(), account)
                    // The inbox names the owner it was fetched for, so another owner's list is ignored.
                    PairingStore.saveValue(context, "tube-inbox", inbox.put("account", account).toString())
                }
            } catch (_: Exception) {
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    companion object {
        private val work = Executors.newSingleThreadExecutor()

        /** Fetches the owner's pending requests now. */
        @JvmStatic
        fun refresh(context: Context) {
            context.startService(Intent(context, TubePushService::class.java))
        }
    }
}
