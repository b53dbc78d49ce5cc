/*
 * When the app package is replaced, handles each versionCode at most once. It records a resume
 * marker if none is stored and PairingStore.desired is true, saves the handled version, and then
 * asks UpdateRecovery to resume; exceptions are swallowed by runCatching.
 */
package app.most.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        runCatching {
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            val prefs = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
            if (prefs.getInt("replacement-handled", 0) == version) return
            if (PairingStore.loadValue(context, "update-resume").isEmpty() && PairingStore.desired(context)) {
                UpdateRecovery.remember(context, version)
            }
            // commit writes synchronously, so resume runs only after this version is recorded as
            // handled; if the write fails, nothing is resumed.
            if (!prefs.edit().putInt("replacement-handled", version).commit()) return
            UpdateRecovery.resume(context)
        }
    }
}
