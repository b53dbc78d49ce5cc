/*
 * Shows a compact header button that mirrors update progress and starts either a check or an
 * install. Progress arrives through observer, which is registered only while the view is attached
 * and always renders on the UI thread. A tap or requestRemote sets requested and starts a check.
 * Once progress stops being busy, render installs the ready release, checked first against any
 * remote expectation, or shows the error message.
 */
package app.most.phone

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.Toast
import java.util.function.Consumer
import org.json.JSONObject

class HeaderUpdateButton(private val activity: Activity) : Button(activity) {
    private var ready: AppUpdates.Release? = null
    private var remoteExpected: JSONObject? = null
    /**
     * Set when this button started a check. render clears it at the first non-busy update, so the
     * follow-up step runs only once.
     */
    var requested = false
        private set
    private val observer = Consumer<AppUpdates.Progress> { value ->
        activity.runOnUiThread { render(value) }
    }

    init {
        tag = "header-update"
        textSize = 11f
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        maxLines = 1
        isSingleLine = true
        setHorizontallyScrolling(false)
        maxWidth = H2Style.dp(activity, 112)
        setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP)
        H2Style.button(this)
        setPadding(H2Style.dp(activity, 8), 0, H2Style.dp(activity, 8), 0)
        // A tap drops any remote expectation, so a manual install skips the version check.
        onAction(this) {
            remoteExpected = null
            if (ready != null) installReady()
            else {
                requested = true
                text = "Обновляюсь…"
                isEnabled = false
                AppUpdates.check(activity, observer)
            }
        }
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                AppUpdates.observe(activity, observer)
            }
            override fun onViewDetachedFromWindow(view: View) {
                AppUpdates.stopObserving(observer)
            }
        })
        render(AppUpdates.snapshot(activity))
    }

    fun requestRemote(value: JSONObject) {
        // The expectation is copied through its text form, so later changes to the caller's object
        // cannot alter the comparison.
        remoteExpected = JSONObject(value.toString())
        requested = true
        ready = null
        text = "Обновляюсь…"
        isEnabled = false
        AppUpdates.check(activity, observer)
    }

    private fun installReady() {
        val expected = remoteExpected
        // With a remote expectation, the release is not installed if it compares below the
        // expected version, or matches it but has a different sha256. In either case the button
        // returns to its idle label.
        if (expected != null) {
            // With no ready release this returns at once, leaving requested and remoteExpected as
            // they were.
            val release = ready ?: return
            val current = ClientControl.compare(release.version, expected.getString("version"))
            val sameVersionDifferentAsset = current == 0 &&
                release.sha != expected.getString("sha256")
            if (current < 0 || sameVersionDifferentAsset) {
                requested = false
                remoteExpected = null
                isEnabled = true
                text = "Обновить"
                return
            }
        }
        remoteExpected = null
        requested = false
        text = "Обновляюсь…"
        isEnabled = false
        // Install is deferred to the next frame and skipped if the activity is going away or
        // support controls the app. A re-render a second later restores the label.
        post {
            if (!activity.isFinishing && !activity.isDestroyed && !AppAssist.blockExternalAction()) {
                AppUpdates.install(activity, ready)
            }
            postDelayed({ render(AppUpdates.snapshot(activity)) }, 1_000)
        }
    }

    private fun render(value: AppUpdates.Progress) {
        if (activity.isFinishing || activity.isDestroyed) return
        // ready is refreshed on every render, and the posted install reads it again when it runs.
        ready = AppUpdates.readyRelease(activity)
        visibility = if (AppUpdates.isCurrent()) GONE else VISIBLE
        text = if (value.busy()) "Обновляюсь…" else "Обновить"
        isEnabled = !value.busy()
        contentDescription = if (value.busy()) value.message else "Обновить приложение"
        // Only the first non-busy update after a request acts on it. A READY phase with a release
        // installs it, an ERROR phase shows its message, and any other phase simply ends the
        // request.
        if (!value.busy() && requested) {
            requested = false
            if (value.phase == AppUpdates.Phase.READY && ready != null) {
                installReady()
            } else if (value.phase == AppUpdates.Phase.ERROR) {
                Toast.makeText(activity, value.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
