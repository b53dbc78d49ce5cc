/*
 * Runs the two sides of the Tube request flow: ask() lets a device send the owner an enable
 * request with an optional note, and show() lets the owner device pick one pending request from
 * the stored inbox and post a decision for it. Network calls run on a shared two-thread pool, and
 * their results are applied on the UI thread only if the activity is not destroyed. The dialogs
 * map allows one open decision dialog per activity, and the seen set keeps automatic calls from
 * showing the same request twice. style() is called after show(), because AlertDialog buttons do
 * not exist before then.
 */
package app.most.phone

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import java.util.WeakHashMap
import java.util.concurrent.Executors

import org.json.JSONObject

object TubeRequests {
    /**
     * Weak keys let a finished activity's entry be collected; show() also checks this map to avoid
     * stacking a second decision dialog.
     */
    private val dialogs = WeakHashMap<Activity, AlertDialog>()
    /**
     * Holds "account:id" keys; the shown code only adds to it, so for the life of the process an
     * automatic show() skips any request already displayed.
     */
    private val seen = HashSet<String>()
    /**
     * Two worker threads, so a send from ask() and a decision from show() can run concurrently off
     * the UI thread.
     */
    private val work = Executors.newFixedThreadPool(2)

    /**
     * getButton() returns null for buttons the dialog lacks, hence ?.let; only the positive button
     * gets the emphasised style.
     */
    private fun style(dialog: AlertDialog) {
        dialog.window?.setBackgroundDrawable(
            H2Style.surface(dialog.context, H2Style.bg, 16).apply { setStroke(H2Style.dp(dialog.context, 1), H2Style.border) }
        )
        listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL
        ).forEach { which ->
            dialog.getButton(which)?.let { H2Style.button(it, which == AlertDialog.BUTTON_POSITIVE) }
        }
    }

    fun ask(activity: Activity, allowed: Boolean = true) {
        // When requests are disabled, only a notice dialog is shown and no input is offered.
        if (!allowed) {
            style(AppAssist.DialogBuilder(activity)
                .setMessage("Владелец отключил запросы с этого устройства.")
                .setPositiveButton("Закрыть", null)
                .show())
            return
        }
        val root = android.widget.LinearLayout(activity)
            .apply { orientation = android.widget.LinearLayout.VERTICAL; setPadding(24, 16, 24, 8) }
        root.addView(TextView(activity).apply {
            text = "Включить Tube на этом устройстве?\n" + if (Subscriptions.external(activity))
                "1 ₽ за 10 ГБ. Платит владелец ЛК."
            else
                "С подпиской H2 — бесплатно."
        })
        val message = EditText(activity).apply {
            hint = "Сообщение владельцу (необязательно)"
            // Caps the note at 500 characters before it is sent.
            filters = arrayOf(InputFilter.LengthFilter(500))
            maxLines = 4
        }
        root.addView(message)
        val dialog = AppAssist.DialogBuilder(activity).setTitle("Запрос Владельцу")
            .setView(root).setNegativeButton("Отмена", null)
            .setPositiveButton("Отправить запрос", null).create()
        dialog.show()
        style(dialog)
        // Replacing the click action after show() stops the default auto-dismiss, so the dialog
        // stays open to show an error and allow a retry.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).onAction {
            // Captured at tap time so the worker can detect that the subscription changed before
            // sending.
            val account = YouTubeAccess.account(activity); val key = YouTubeAccess.key(activity)
            val text = message.text.toString().trim()
            // Prevents double submission; only the failure path re-enables it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            work.execute {
                runCatching {
                    if (account != YouTubeAccess.account(activity) || key != YouTubeAccess.key(activity)) {
                        // Thrown inside runCatching, so this text reaches the note field through
                        // onFailure.
                        error("Подписка изменилась. Откройте запрос заново.")
                    }
                    YouTubeAccess.sendRequest(activity, text)
                }.onSuccess {
                    activity.runOnUiThread {
                        if (activity.isDestroyed) return@runOnUiThread
                        // If the account changed while the request was in flight, the dialog just
                        // closes, with no confirmation or error shown.
                        if (account != YouTubeAccess.account(activity)) {
                            dialog.dismiss()
                            return@runOnUiThread
                        }
                        dialog.dismiss()
                        style(AppAssist.DialogBuilder(activity)
                            .setMessage("Запрос Владельцу направлен.").setPositiveButton("Закрыть", null).show())
                    }
                }.onFailure {
                    activity.runOnUiThread {
                        if (activity.isDestroyed) return@runOnUiThread
                        if (account != YouTubeAccess.account(activity)) {
                            dialog.dismiss()
                            return@runOnUiThread
                        }
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                        message.error = it.message
                    }
                }
            }
        }
    }

    fun show(activity: Activity, manual: Boolean = false, requestId: String? = null) {
        // Only the owner role gets decision dialogs, and never while one is already showing for
        // this activity.
        if (!ClientRole.owner(activity) || dialogs[activity]?.isShowing == true) return
        val account = TunnelAccount.ownerSubscription(activity)
        // A missing or unparsable inbox silently ends the call.
        val inbox = runCatching { JSONObject(PairingStore.loadValue(activity, "tube-inbox")) }.getOrNull() ?: return
        // Ignores an inbox stored for a different owner subscription.
        if (inbox.optString("account") != account) return
        val requests = inbox.optJSONArray("requests") ?: return
        // Takes the first request matching requestId (any id when null) that is unseen unless
        // manual; with ids a and b and "acct:a" seen, an automatic call picks b and a manual one
        // picks a.
        val request = (0 until requests.length()).mapNotNull { requests.optJSONObject(it) }.firstNotNullOfOrNull { item ->
            if ((requestId == null || item.optString("id") == requestId)
                && (manual || !seen.contains("$account:${item.optString("id")}"))) item else null
        } ?: return
        // Marked seen even on manual calls, so later automatic calls skip it.
        seen += "$account:${request.optString("id")}"
        val content = android.widget.LinearLayout(activity)
            .apply { orientation = android.widget.LinearLayout.VERTICAL; setPadding(24, 16, 24, 8) }
        content.addView(TextView(activity).apply {
            text = "${request.optString("name")} просит включить Tube.\n" +
                (if (request.optBoolean("external")) "1 ₽ за 10 ГБ. Списание с вашего баланса."
                else "С подпиской H2 — бесплатно.") +
                "\n\n${request.optString("text")}" +
                "\n\n«Разрешить управление в целом» позволит устройству самостоятельно управлять услугами. Следующее отключение владельцем отменит это разрешение."
        })
        val dialog = AppAssist.DialogBuilder(activity).setTitle("Запрос пользователя")
            .setView(android.widget.ScrollView(activity).apply { addView(content) }).create()
        // Registered before show() and removed by the dismiss listener, so the map tracks only
        // dialogs that are open.
        dialogs[activity] = dialog
        // The first string of each pair is sent to the portal as the decision choice.
        listOf("allow" to "Разрешить услугу", "manage" to "Разрешить управление в целом",
            "decline" to "Отклонить сейчас", "block" to "Блокировать запросы").forEach { (choice, label) ->
            val button = Button(activity).apply { text = label; isAllCaps = false; textSize = 14F; H2Style.button(this, choice == "allow") }
            content.addView(
                button,
                android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            button.onAction {
                // Disables every child, including the text, until the call finishes; failure
                // re-enables them all.
                for (i in 0 until content.childCount) content.getChildAt(i).isEnabled = false
                work.execute {
                    runCatching {
                        // Uses the account captured when the dialog was built, not the current
                        // one.
                        TunnelAccount.portal(activity, "tube-decision", JSONObject()
                            .put("request", request.optString("id")).put("choice", choice), account)
                    }.onSuccess {
                        activity.runOnUiThread {
                            if (activity.isDestroyed) return@runOnUiThread
                            dialog.dismiss()
                            // After a successful decision, the dialog closes and TubePushService
                            // is refreshed.
                            TubePushService.refresh(activity)
                        }
                    }.onFailure {
                        activity.runOnUiThread {
                            if (activity.isDestroyed) return@runOnUiThread
                            for (i in 0 until content.childCount) content.getChildAt(i).isEnabled = true
                            Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        dialog.setOnDismissListener { dialogs.remove(activity) }
        dialog.show()
        style(dialog)
    }
}
