/*
 * Runs an in-app remote assistance session: receive() checks each server reply and stores its
 * session id, mode, expiry and pending commands, step() replays those commands on the focused app
 * window and captures a scaled JPEG frame, and payload() reports the session, last handled
 * command, frame and note back. These methods share state through the fields of this object rather
 * than through arguments. A session ends locally on expiry, after 25 seconds without a reply, on a
 * mode change, a banner tap or an identity change, and its id is then refused for good. Dialogs
 * built with DialogBuilder or passed to track() can be chosen as the window. Control mode adds a
 * top banner and accepts taps, keys and text, while view mode accepts only navigation, back and
 * scroll.
 */
package app.most.phone

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap

import kotlin.jvm.JvmStatic
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

object AppAssist {
    @JvmStatic
    fun track(dialog: Dialog) {
        // Entries whose dialog has been collected are pruned first. Because references are weak,
        // the list holds only dialogs that are still alive and never keeps one from being
        // collected.
        dialogs.removeAll { it.get() == null }
        dialogs += WeakReference(dialog)
    }

    /**
     * Returns false when no id is set, after a local stop, or once the current wall-clock second
     * reaches expires, so an expiry of 0 is never active.
     */
    @JvmStatic
    @Synchronized
    fun active(): Boolean =
        session.isNotEmpty() && !stopped && System.currentTimeMillis() / 1000 < expires

    @JvmStatic
    fun blockExternalAction(): Boolean {
        // Nothing is blocked in view mode or without a live session. Otherwise the note is set,
        // and payload() then reports blocked as true.
        if (!active() || mode != "control") {
            return false
        }
        note = "Это действие доступно только пользователю на устройстве."
        return true
    }

    // Walks up the context wrappers to see whether the context belongs to the activity.
    private fun owner(context: Context, activity: Activity): Boolean {
        // The walk stops after 20 hops, at a context that isn't a wrapper, or at a wrapper whose
        // base is itself, so a cyclic chain cannot loop forever.
        var value = context
        repeat(20) {
            if (value === activity) {
                return true
            }
            val base = (value as? ContextWrapper ?: return false).baseContext
            if (base === value) {
                return false
            }
            value = base!!
        }
        return false
    }

    /**
     * Uses the newest showing tracked dialog that belongs to this activity, else the activity's
     * content view. When that view lacks window focus, for example because a system window covers
     * it, the method records NO_WINDOW and returns null.
     */
    private fun view(activity: Activity): View? {
        val root: View? = dialogs
            .asReversed()
            .mapNotNull { it.get() }
            .firstOrNull {
                it.isShowing && owner(it.context, activity)
            }
            ?.window
            ?.decorView
            ?: activity.findViewById<View>(android.R.id.content)
        if (root?.hasWindowFocus() != true) {
            note = NO_WINDOW
            return null
        }
        // The window is back in front, so a note left from losing it no longer holds.
        if (note == NO_WINDOW) note = ""
        return root
    }

    @JvmStatic
    fun receive(activity: Activity, value: JSONObject?) {
        // The time is recorded even for a null reply, so the 25-second silence check in step()
        // always measures from the latest contact.
        lastReply = SystemClock.elapsedRealtime()
        // A null reply clears the session without adding it to closed, so the same id can be
        // accepted again later.
        if (value == null) {
            close(false)
            return
        }
        val id = value.optString("session")
        // A reply is ignored when its id isn't 32 lowercase hex characters, was closed locally, or
        // names another product or platform. An uppercase id, for example, fails the regex.
        if (!id.matches(Regex("[a-f0-9]{32}")) ||
            id in closed ||
            value.optString("product") != ClientControl.product() ||
            value.optString("platform") != ClientControl.platform(activity)
        ) {
            return
        }
        // A mode switch within the same session ends it locally and adds the id to closed, so
        // continuing needs a new session id.
        if (session == id && value.optString("mode", "control") != mode) {
            close(true)
            return
        }
        // For a new id the old session is dropped, and ack resumes from the stored record only
        // when that record names this id. A missing record, a parse failure or a different id
        // leaves ack at 0.
        if (session != id) {
            close(false)
            session = id
            ack = 0
            ack = runCatching {
                JSONObject(PairingStore.loadValue(activity, "app-assist-ack"))
            }.getOrNull()?.takeIf { it.optString("session") == id }?.optLong("seq") ?: 0
        }
        mode = value.optString("mode", "control")
        // Any mode other than view or control clears the session.
        if (mode != "view" && mode != "control") {
            close(false)
            return
        }
        // A new command list replaces any commands that step() has not yet run, and a missing list
        // becomes empty.
        expires = value.optLong("expires")
        commands = value.optJSONArray("commands") ?: JSONArray()
    }

    /**
     * With local set and a session present, the id is kept but marked stopped and added to closed,
     * so payload() reports stop as true. Otherwise the id is cleared. In both cases the frame,
     * note and commands reset, each padded view gets its saved padding back, and the banner is
     * removed.
     */
    private fun close(local: Boolean) {
        if (local && session.isNotEmpty()) {
            closed += session
            stopped = true
        } else {
            session = ""
            stopped = false
        }
        frame = null
        note = ""
        commands = JSONArray()
        padding.forEach { (view, values) ->
            view.setPadding(values[0], values[1], values[2], values[3])
        }
        padding.clear()
        (banner?.parent as? ViewGroup)?.removeView(banner)
        banner = null
    }

    // Issues a new surface token whenever the visible view tree changes.
    private fun refreshSurface(root: View) {
        // Records the identity hash, position, size and scroll of each visible view, plus the text
        // of clickable TextViews. The banner is skipped. Hidden views return before the counter
        // increments, so at most 2001 visible views are recorded.
        val tree = StringBuilder()
        var scanned = 0
        fun visit(view: View) {
            if (view === banner || view.visibility != View.VISIBLE || scanned++ > 2000) {
                return
            }
            tree.append(System.identityHashCode(view)).append(':').append(view.left).append(',')
                .append(view.top)
                .append(',').append(view.width).append(',').append(view.height).append(',')
                .append(view.scrollX).append(',').append(view.scrollY).append(';')
            if (view.isClickable && view is TextView) {
                tree.append(view.text)
            }
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    visit(view.getChildAt(index))
                }
            }
        }
        visit(root)
        val value = tree.toString()
        // Any change of root view or of a recorded value issues a new random 32-hex token. A
        // command carrying an older token then fails the check in apply().
        if (surface !== root || signature != value) {
            surface = root
            signature = value
            token = UUID.randomUUID().toString().replace("-", "")
        }
    }

    /**
     * Ends the session locally, so its id goes into closed and cannot be resumed.
     */
    @JvmStatic
    fun cancelForIdentityChange() {
        close(true)
    }

    @JvmStatic
    fun step(activity: Activity) {
        // Does nothing without a session or after a local stop.
        if (session.isEmpty() || stopped) {
            return
        }
        // Ends the session locally when the server expiry second has passed or no reply has
        // arrived for more than 25,000 ms.
        if (System.currentTimeMillis() / 1000 >= expires ||
            SystemClock.elapsedRealtime() - lastReply > 25_000
        ) {
            close(true)
            return
        }
        val root = view(activity)
        // Without a focused window the stale frame is dropped, and pending commands stay queued
        // for a later step.
        if (root == null) {
            frame = null
            return
        }
        refreshSurface(root)
        if (mode == "control") {
            // A root that isn't a FrameLayout, such as a dialog decor view, falls back to the
            // activity content view.
            val content: ViewGroup = (root as? FrameLayout) ?: activity.findViewById<ViewGroup>(android.R.id.content)!!
            // Reserve room at the top for the session banner.
            if (content !in padding) {
                // Original padding is saved only once per view, so close() restores the real
                // values. 36 dp at density 2.75 adds 99 px. The next capture is delayed by 150 ms.
                val density = activity.resources.displayMetrics.density
                padding[content] = intArrayOf(
                    content.paddingLeft,
                    content.paddingTop,
                    content.paddingRight,
                    content.paddingBottom,
                )
                content.setPadding(
                    content.paddingLeft,
                    content.paddingTop + (36 * density).toInt(),
                    content.paddingRight,
                    content.paddingBottom,
                )
                nextFrame = SystemClock.elapsedRealtime() + 150
            }
            // A banner left in a different container is detached so it can be added again to the
            // current one.
            if (banner?.parent !== content) {
                (banner?.parent as? ViewGroup)?.removeView(banner)
                banner = null
            }
            // The banner is added only to a FrameLayout. Its negative top margin equals its
            // height, which lifts it from below the padding into the reserved strip.
            if (banner == null && content is FrameLayout) {
                val density = activity.resources.displayMetrics.density
                banner = Button(activity).apply {
                    text = "Поддержка управляет приложением · Завершить"
                    tag = "assist-banner"
                    textSize = 11f
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.rgb(30, 66, 58))
                    // A tap ends the session locally before calling ClientControl.assistSoon().
                    setOnClickListener {
                        close(true)
                        ClientControl.assistSoon()
                    }
                }
                content.addView(
                    banner,
                    FrameLayout.LayoutParams(
                        -1,
                        (36 * density).toInt(),
                        Gravity.TOP,
                    ).apply { topMargin = -(36 * density).toInt() },
                )
            }
        }
        // The signature is recomputed after the padding and banner changes above.
        refreshSurface(root)
        val fast = commands.length() > 0
        // Only a command whose seq exceeds ack runs, so a lower seq after a higher one is skipped.
        // Ack is saved before running, so a command that fails or is interrupted is not repeated
        // after a restart, and a failure only sets the note.
        repeat(commands.length()) { index ->
            val command = commands.getJSONObject(index)
            val number = command.optLong("seq")
            if (number > ack) {
                ack = number
                // Remember the last handled command for this session.
                PairingStore.saveValue(
                    activity,
                    "app-assist-ack",
                    JSONObject().put("session", session).put("seq", ack).toString(),
                )
                note = ""
                if (runCatching { apply(activity, root, command) }.isFailure) {
                    note = "Экран изменился. Обновите его и повторите действие."
                }
            }
        }
        // The queue is emptied after each pass, including commands that were skipped.
        commands = JSONArray()
        // After commands the next frame is taken no sooner than 150 ms later; otherwise frames
        // come at most once per 1000 ms. With nextFrame at 5000 and a step at 4800, the step
        // returns without capturing.
        if (fast) {
            nextFrame = SystemClock.elapsedRealtime() + 150
            return
        } else if (SystemClock.elapsedRealtime() < nextFrame) {
            return
        } else {
            nextFrame = SystemClock.elapsedRealtime() + 1000
        }
        // The window is checked again because commands may have opened a dialog or moved focus.
        val current = view(activity)
        if (current == null) {
            frame = null
            return
        }
        refreshSurface(current)
        if (current.width < 1 || current.height < 1) {
            return
        }
        // The scale never exceeds 1. A 1080×2400 view gives min(1.185, 0.667) = 0.667, so the
        // frame is 720×1600.
        val factor = min(
            1.0,
            min(1280.0 / current.width, 1600.0 / current.height),
        ).toFloat()
        // RGB_565 has no alpha, so the canvas is first filled with H2Style.bg and transparent
        // areas show that colour.
        val image = Bitmap.createBitmap(
            (current.width * factor).toInt().coerceAtLeast(1),
            (current.height * factor).toInt().coerceAtLeast(1),
            Bitmap.Config.RGB_565,
        )
        try {
            val canvas = Canvas(image)
            canvas.drawColor(H2Style.bg)
            canvas.scale(factor, factor)
            current.draw(canvas)
            val bytes = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.JPEG, 65, bytes)
            // A JPEG over 524,288 bytes (512 KiB) is dropped with a note, and seq is not advanced.
            if (bytes.size() > 524_288) {
                frame = null
                note = "Окно слишком велико для передачи."
                return
            }
            // Seq counts the frames built and is never reset when a session ends. Field
            // descriptions are sent only in control mode and view descriptions only in view mode.
            seq += 1
            frame = JSONObject()
                .put("seq", seq)
                .put("surface", token)
                .put("width", image.width)
                .put("height", image.height)
                .put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
                .put("fields", if (mode == "control") AppEdit.describe(current) else JSONArray())
                .put("ack", ack)
                .put("views", if (mode == "view") AppViews.describe(activity, current) else JSONObject.NULL)
        } finally {
            // The bitmap is recycled in every case, including the early return for an oversized
            // image.
            image.recycle()
        }
    }

    /**
     * Any failed require or error throws, and step() turns that into a note. The command's expiry
     * is in seconds, and its token must match the current surface while root is still the focused
     * window.
     */
    private fun apply(activity: Activity, root: View, value: JSONObject) {
        refreshSurface(root)
        require(value.optLong("expires") > System.currentTimeMillis() / 1000)
        require(value.optString("surface") == token && root === view(activity))
        // View mode accepts only navigate, BACK and scroll; any other action throws.
        if (mode == "view") {
            if (value.optString("action") == "navigate") {
                val directive = value.getString("screen")
                val target = value.optString("target")
                AppViews.open(activity, directive, target)
                return
            }
            if (value.optString("action") == "key" && value.optString("key") == "BACK") {
                AppViews.open(activity, "back", "")
                return
            }
            if (value.optString("action") != "scroll") {
                throw IllegalArgumentException("Observation cannot change application data")
            }
            AppViews.scroll(
                root,
                value.getDouble("x"),
                value.getDouble("y"),
                value.getInt("dy"),
            )
            return
        }
        when (value.optString("action")) {
            "text" -> {
                // Text goes only into the focused EditText and is limited to 4096 characters.
                val field = root.findFocus() as? EditText ?: error("No app field")
                val inserted = value.getString("text")
                require(inserted.length <= 4096)
                // A selection of -1 (none) becomes 0, and a selection made backwards is taken in
                // order, so text is inserted at the cursor or replaces the selection.
                val start = minOf(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
                val end = maxOf(field.selectionStart, field.selectionEnd).coerceAtLeast(start)
                field.text.replace(start, end, inserted)
            }
            "key" -> {
                // Enter, Tab and Backspace go as a down/up pair to the focused view, or to root
                // when nothing has focus.
                val named = when (value.getString("key")) {
                    "ENTER" -> KeyEvent.KEYCODE_ENTER
                    "TAB" -> KeyEvent.KEYCODE_TAB
                    "BACKSPACE" -> KeyEvent.KEYCODE_DEL
                    else -> null
                }
                val focus = root.findFocus()
                when {
                    named != null -> {
                        val target = focus ?: root
                        target.dispatchKeyEvent(
                            KeyEvent(KeyEvent.ACTION_DOWN, named),
                        )
                        target.dispatchKeyEvent(
                            KeyEvent(KeyEvent.ACTION_UP, named),
                        )
                    }
                    // Back goes to the showing dialog whose decor is this root, otherwise to the
                    // activity.
                    value.getString("key") == "ESC" || value.getString("key") == "BACK" -> {
                        val target = dialogs
                            .asReversed()
                            .mapNotNull { it.get() }
                            .firstOrNull { it.isShowing && it.window?.decorView === root }
                        if (target != null) {
                            target.onBackPressed()
                        } else {
                            activity.onBackPressed()
                        }
                    }
                    value.getString("key") == "SELECT_ALL" -> {
                        (focus as? EditText)?.selectAll()
                    }
                    else -> error("No system keys")
                }
            }
            "edit" -> AppEdit.apply(root, value)
            "click", "drag", "scroll" -> {
                // X and y are fractions of the root size. On a 1080 px wide root, x = 0.5 gives
                // 540, and x = 1.0 gives 1080, which is clamped to 1079.
                var relativeX = value.getDouble("x")
                var relativeY = value.getDouble("y")
                require(relativeX in 0.0..1.0 && relativeY in 0.0..1.0)
                val startX = (relativeX * root.width).toFloat()
                    .coerceIn(0f, (root.width - 1).toFloat())
                val startY = (relativeY * root.height).toFloat()
                    .coerceIn(0f, (root.height - 1).toFloat())
                val start = SystemClock.uptimeMillis()
                // For a scroll, the pointer moves up by dy pixels, clamped to 1..height−2. With
                // startY 1200 and dy 500 it ends at 700.
                var targetY = if (value.optString("action") == "scroll")
                    (startY - value.optDouble("dy").toFloat()).coerceIn(
                        1f,
                        (root.height - 2).toFloat(),
                    )
                else
                    startY
                // A drag takes its end point from to_x and to_y, which are checked against the
                // same 0..1 range.
                val drag = value.optString("action") == "drag"
                if (drag) {
                    relativeX = value.getDouble("to_x")
                    relativeY = value.getDouble("to_y")
                }
                require(relativeX in 0.0..1.0 && relativeY in 0.0..1.0)
                val targetX = if (drag) (relativeX * root.width).toFloat()
                    .coerceIn(0f, (root.width - 1).toFloat()) else startX
                if (drag) {
                    targetY = (relativeY * root.height).toFloat()
                        .coerceIn(0f, (root.height - 1).toFloat())
                }
                // All events share downTime start. The moves come at 20 to 160 ms and the up at
                // 180 ms, and each event is recycled after dispatch, even if dispatch throws.
                val down = MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, startX, startY, 0)
                try {
                    root.dispatchTouchEvent(down)
                } finally {
                    down.recycle()
                }
                // Interpolate the gesture in eight steps when the pointer moves.
                if (targetY != startY || targetX != startX) {
                    // Each step moves an eighth of the way. From 1200 to 700, step 3 is at 1200 −
                    // 500·3/8 = 1012.5.
                    for (index in 1..8) {
                        val move = MotionEvent.obtain(
                            start,
                            start + index * 20,
                            MotionEvent.ACTION_MOVE,
                            startX + (targetX - startX) * index / 8,
                            startY + (targetY - startY) * index / 8,
                            0,
                        )
                        try {
                            root.dispatchTouchEvent(move)
                        } finally {
                            move.recycle()
                        }
                    }
                }
                val up = MotionEvent.obtain(
                    start,
                    start + 180,
                    MotionEvent.ACTION_UP,
                    targetX,
                    targetY,
                    0,
                )
                try {
                    root.dispatchTouchEvent(up)
                } finally {
                    up.recycle()
                }
            }
            else -> error("Only application input is allowed")
        }
    }

    /**
     * Blocked is true whenever the note is non-empty, and a missing frame is sent as JSON null.
     */
    @JvmStatic
    @Synchronized
    fun payload(): JSONObject =
        JSONObject()
            .put("session", session)
            .put("ack", ack)
            .put("stop", stopped)
            .put("frame", frame ?: JSONObject.NULL)
            .put("note", note)
            .put("blocked", note.isNotEmpty())

    /**
     * Every dialog this builder creates is tracked, so view() can pick it as the active window.
     */
    class DialogBuilder : AlertDialog.Builder {
        constructor(context: Context) : super(context)
        constructor(context: Context, theme: Int) : super(context, theme)

        override fun create(): AlertDialog {
            val value = super.create()
            track(value)
            return value
        }
    }

    private val dialogs = mutableListOf<WeakReference<Dialog>>()

    @Volatile
    private var session = ""

    @Volatile
    private var mode = "control"

    @Volatile
    private var stopped = false

    @Volatile
    private var expires = 0L
    /**
     * Holds elapsedRealtime milliseconds, so wall-clock changes don't affect the silence timeout.
     */
    private var lastReply = 0L

    @Volatile
    private var ack = 0L
    /**
     * Ids are only ever added here, so a locally ended session stays refused until the process
     * restarts.
     */
    private val closed = mutableSetOf<String>()
    /**
     * An elapsedRealtime deadline in milliseconds before which step() skips capturing a frame.
     */
    private var nextFrame = 0L
    private var token = ""
    private var signature = ""
    private var surface: View? = null

    @Volatile
    private var frame: JSONObject? = null
    private var seq = 0
    private var commands = JSONArray()
    /**
     * The weak keys let a detached content view be collected along with its saved padding.
     */
    private val padding = WeakHashMap<View, IntArray>()
    private var banner: Button? = null

    @Volatile
    private var note = ""
    /**
     * view() compares the note against this value to clear only the note it set itself.
     */
    private const val NO_WINDOW = "Приложение не показывает своё окно. Системные окна недоступны."
}
