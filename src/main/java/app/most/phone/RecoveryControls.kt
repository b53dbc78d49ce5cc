/*
 * Shows two recovery dialogs: a first-run choice between a new connection and recovery, and a
 * confirmed rotation of the recovery code. The saved choice makes fresh return false from then on.
 * Rotation runs the portal call on a background thread and posts the outcome to the main thread,
 * but only while the activity is neither finishing nor destroyed.
 */
package app.most.phone

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

object RecoveryControls {
    const val CHOICE = "onboarding-choice"
    /**
     * One daemon thread runs rotation requests in order and does not keep the process alive.
     */
    private val sender = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "recovery-code-rotation").apply { isDaemon = true } }

    /**
     * True only when no subscription of either kind exists and no choice has been saved.
     */
    fun fresh(activity: Activity) =
        TunnelAccount.ownerSubscription(activity).isEmpty() &&
            TunnelAccount.subscription(activity).isEmpty() &&
            PairingStore.loadValue(activity, CHOICE).isEmpty()

    fun choose(activity: Activity, newConnection: () -> Unit, recover: () -> Unit) {
        PageScreen.Builder(activity)
            .setTitle("Начало работы")
            .setMessage("Выберите новое подключение или восстановите существующий доступ. До выбора новый ID не регистрируется.")
            .setPositiveButton("Новое подключение") { dialog, _ -> PairingStore.saveValue(activity, CHOICE, "new"); dialog.dismiss(); newConnection() }
            .setNegativeButton("Восстановление доступа") { dialog, _ -> PairingStore.saveValue(activity, CHOICE, "recover"); dialog.dismiss(); recover() }
            .show()
    }

    fun rotate(activity: Activity, source: String, done: (String) -> Unit) {
        PageScreen.Builder(activity)
            .setTitle("Сменить код восстановления?")
            .setMessage("Прежний код перестанет действовать. Сохраните новый код. Используйте смену кода, если подозреваете, что его узнал посторонний.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сменить код") { dialog, _ ->
                dialog.dismiss()
                // The key is kept until the server confirms the rotation, so a retry reuses it
                val deliveryKey = PairingStore.loadValue(activity, "recovery-rotation-key").ifEmpty { UUID.randomUUID().toString().replace("-", "") }
                // The key is written before the request, so a failure or a lost response leaves it
                // stored for the next attempt.
                PairingStore.saveValue(activity, "recovery-rotation-key", deliveryKey)
                val waiting = PageScreen.Builder(activity).setTitle("Меняю код…").show()
                sender.execute {
                    try {
                        val result = TunnelAccount.portal(activity, "recovery-rotate", JSONObject().put("key", deliveryKey).put("confirm", true), source)
                        // The key is cleared only after a successful response, and only if the
                        // activity can still show the new code. If the activity has gone, the key
                        // stays saved.
                        Handler(Looper.getMainLooper()).post { if (!activity.isFinishing && !activity.isDestroyed) { PairingStore.saveValue(activity, "recovery-rotation-key", ""); waiting.dismiss(); done(result.getString("code")) } }
                    } catch (failed: Exception) {
                        // On failure the waiting dialog stays open with the error message, and the
                        // saved key is kept.
                        Handler(Looper.getMainLooper()).post { if (!activity.isFinishing && !activity.isDestroyed) waiting.setMessage(failed.message ?: "Не удалось сменить код. Повторите попытку.") }
                    }
                }
            }.show()
    }
}
