/*
 * Shows dialog-style content as a full-size view inside the activity, either in its content view
 * or in a registered inline host, while it implements DialogInterface so callers can treat it like
 * a dialog. The Builder records a title, message, custom view, rows and buttons, and create()
 * turns them into views in a fixed order. show() hides the host's visible children, pushes the
 * page onto a per-activity stack and adds its root. dismiss() reverses those steps and restores
 * the hidden children. The companion's stack lets current, back and closeAll act on the topmost
 * page without holding a reference to it.
 */
package app.most.phone

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic

/**
 * Full-screen replacement for modal dialogs.  The host's existing children
 * are hidden while the page is shown and restored when it is dismissed.
 */
class PageScreen private constructor(
    private val activity: Activity,
    title: String
) : DialogInterface {

    /**
     * Only records values; no view exists until create() runs, so the order of setter calls only
     * matters for buttons.
     */
    class Builder(private val activity: Activity) {
        private var title = ""
        private var message: CharSequence? = null
        private var view: View? = null
        /**
         * Keyed by the DialogInterface.BUTTON_* constants; the linked map adds buttons in
         * first-set order, and setting the same button again replaces its label and listener but
         * keeps its original slot.
         */
        private val labels = linkedMapOf<Int, String>()
        private val listeners = linkedMapOf<Int, DialogInterface.OnClickListener?>()
        private var cancel: DialogInterface.OnCancelListener? = null
        private var items: Array<String>? = null
        private var adapter: ListAdapter? = null
        private var choice: DialogInterface.OnClickListener? = null
        /**
         * -1 marks no row; only setSingleChoiceItems changes it.
         */
        private var selected = -1

        fun setTitle(value: String) = apply { title = value }
        fun setMessage(value: CharSequence?) = apply { message = value }
        fun setView(value: View?) = apply { view = value }
        private fun action(which: Int, text: String, listener: DialogInterface.OnClickListener?) =
            apply { labels[which] = text; listeners[which] = listener }
        fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?) =
            action(DialogInterface.BUTTON_POSITIVE, text, listener)
        fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener?) =
            action(DialogInterface.BUTTON_NEGATIVE, text, listener)
        fun setNeutralButton(text: String, listener: DialogInterface.OnClickListener?) =
            action(DialogInterface.BUTTON_NEUTRAL, text, listener)
        fun setOnCancelListener(value: DialogInterface.OnCancelListener?) =
            apply { cancel = value }
        /**
         * setItems and setSingleChoiceItems share one row listener, so whichever is called last
         * supplies it.
         */
        fun setItems(value: Array<String>, listener: DialogInterface.OnClickListener?) =
            apply { items = value; choice = listener }
        fun setSingleChoiceItems(
            value: ListAdapter,
            selection: Int,
            listener: DialogInterface.OnClickListener?
        ) = apply { adapter = value; selected = selection; choice = listener }

        /**
         * Builds in this order: message, cancel listener, custom view, rows, then action buttons,
         * so rows land in the body below the message and view.
         */
        fun create(): PageScreen {
            val page = PageScreen(activity, title)
            page.setMessage(message)
            page.cancelled = cancel
            page.setView(view)
            // A plain items array wins over an adapter: with 3 items and a 10-row adapter, only 3
            // rows are made.
            val count = items?.size ?: adapter?.count ?: 0
            for (index in 0 until count) {
                // A null adapter item becomes the text "null", because Kotlin's toString on a null
                // receiver returns that string.
                val text = items?.get(index) ?: adapter?.getItem(index).toString()
                // With selected = 1, the second row reads "✓ " plus its text and is also marked
                // selected.
                val button = page.makeButton((if (index == selected) "✓ " else "") + text, false)
                button.isSelected = index == selected
                button.maxLines = 3
                page.body.addView(button, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = page.dp(6) })
                // The row index is passed as `which`, and invoke then closes a full page after the
                // listener runs.
                button.onAction { page.invoke(choice, index) }
            }
            labels.forEach { (which, text) -> page.action(which, text, listeners[which]) }
            return page
        }

        fun show(): PageScreen = create().also(PageScreen::show)
    }

    private val root = LinearLayout(activity)
    private val body = LinearLayout(activity)
    private val actions = LinearLayout(activity)
    private val message = TextView(activity)
    private val buttons = mutableMapOf<Int, Button>()
    private val hidden = mutableListOf<View>()
    private val bg = H2Style.bg
    private val white = H2Style.white
    private val mint = H2Style.accent
    /**
     * Decided once, at construction, from whether an inline host is registered and still alive. A
     * later inlineHost call changes where show() attaches the page, but not this layout.
     */
    private val inline = inlineHosts[activity]?.get() != null
    /**
     * The parent used by the last show(); dismiss falls back to it when no earlier focus can be
     * restored.
     */
    private var host: ViewGroup? = null
    /**
     * Held weakly so a page does not keep a removed view alive.
     */
    private var previousFocus: WeakReference<View>? = null
    /**
     * Guards show() and dismiss() so repeated calls do nothing.
     */
    private var showing = false
    private var cancelled: DialogInterface.OnCancelListener? = null
    private var shown: DialogInterface.OnShowListener? = null
    private var dismissed: DialogInterface.OnDismissListener? = null

    init {
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(bg)
        // Inline pages have no padding; full pages get 20 dp on the sides and 12 dp at the top and
        // bottom.
        root.setPadding(dp(if (inline) 0 else 20), dp(if (inline) 0 else 12), dp(if (inline) 0 else 20), dp(if (inline) 0 else 12))
        // In TV mode the root is not made focusable in touch mode, so TvFocusGuard picks the first
        // focus instead.
        root.isFocusableInTouchMode = !TvMode.enabled(activity)
        // Each stored page holds its activity, so the weak key would never clear: a destroyed
        // activity's window takes its pages' stack with it.
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) {
                if (activity.isDestroyed) stacks.remove(activity)
            }
        })

        val top = LinearLayout(activity)
        top.gravity = Gravity.CENTER_VERTICAL
        top.setPadding(dp(4), dp(2), dp(4), dp(2))
        root.addView(top)
        // An inline page without a title drops the whole top bar.
        if (inline && title.isEmpty()) top.visibility = View.GONE
        if (!inline) {
            // Only full pages get this back button; it goes through cancel(), so the cancel
            // listener fires before dismiss.
            val back = makeButton("‹", false)
            back.contentDescription = "Назад"
            back.onAction { cancel() }
            top.addView(back, LinearLayout.LayoutParams(dp(44), dp(44)))
        }
        val heading = TextView(activity)
        heading.text = title
        heading.textSize = if (inline) 18f else 22f
        heading.includeFontPadding = false
        heading.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        heading.setTextColor(white)
        heading.maxLines = 2
        heading.setPadding(dp(4), 0, 0, 0)
        top.addView(heading, LinearLayout.LayoutParams(0, -2, 1f))

        body.orientation = LinearLayout.VERTICAL
        body.setPadding(0, dp(if (inline) 4 else 12), 0, dp(if (inline) 4 else 8))
        // Inline pages give the body the remaining height with no scrolling; full pages wrap it in
        // a ScrollView that fills the viewport.
        if (inline) {
            root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        } else {
            val scroll = ScrollView(activity)
            scroll.isFillViewport = true
            root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            scroll.addView(body)
        }
        message.textSize = 14f
        message.setLineSpacing(dp(3).toFloat(), 1f)
        message.setTextColor(white)
        message.setTextIsSelectable(true)
        message.visibility = View.GONE
        // On inline pages the message takes the remaining body height and shrinks from 14 sp to 8
        // sp instead of scrolling.
        body.addView(message, LinearLayout.LayoutParams(-1, if (inline) 0 else -2, if (inline) 1f else 0f))
        if (inline) {
            message.setAutoSizeTextTypeUniformWithConfiguration(
                8, 14, 1, TypedValue.COMPLEX_UNIT_SP
            )
        }

        // Inline pages lay their actions out in one row; full pages stack them.
        actions.isBaselineAligned = false
        actions.gravity = Gravity.CENTER_VERTICAL
        actions.orientation = if (inline) {
            LinearLayout.HORIZONTAL
        } else {
            LinearLayout.VERTICAL
        }
        actions.setPadding(dp(4), dp(4), dp(4), dp(4))
        root.addView(actions)
    }

    /**
     * Truncates toward zero: at density 2.75, 20 gives 55 px and 3 gives 8 px.
     */
    private fun dp(value: Int) =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * A primary button's text uses the background color; only the positive action button is
     * primary, and list rows never are.
     */
    private fun makeButton(text: String, primary: Boolean): Button =
        Button(activity).apply {
            this.text = text
            isAllCaps = false
            textSize = 14f
            setTextColor(if (primary) bg else white)
            minHeight = dp(44)
            H2Style.button(this, primary)
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }

    private fun action(which: Int, label: String, listener: DialogInterface.OnClickListener?) {
        // "Close", and cancel/later labels without a listener, get no button.
        if (label == "Закрыть") return
        // Only these two labels are dropped when the listener is null; any other label with no
        // listener still gets a button that just closes a full page.
        if (listener == null && label in listOf("Отмена", "Позже")) return
        val button = makeButton(label, which == DialogInterface.BUTTON_POSITIVE)
        // getButton returns null for a label skipped above.
        buttons[which] = button
        button.maxLines = if (inline) 1 else 2
        if (inline) {
            button.setHorizontallyScrolling(false)
            button.setPadding(dp(4), dp(2), dp(4), dp(2))
        }
        button.setAutoSizeTextTypeUniformWithConfiguration(
            10, 14, 1, TypedValue.COMPLEX_UNIT_SP
        )
        actions.addView(
            button,
            LinearLayout.LayoutParams(if (inline) 0 else -1, dp(48), if (inline) 1f else 0f)
                .apply { marginEnd = dp(3) }
        )
        button.onAction {
            // A button disabled through getButton ignores taps.
            if (button.isEnabled) invoke(listener, which)
        }
    }

    /**
     * The listener runs first. The page then closes only if it is a full page, is still showing
     * and is still on top. If the listener dismissed it or opened another page, it is left alone,
     * and inline pages never close here.
     */
    private fun invoke(listener: DialogInterface.OnClickListener?, which: Int) {
        listener?.onClick(this, which)
        if (!inline && showing && current(activity) === this) dismiss()
    }

    fun setMessage(text: CharSequence?) {
        message.text = text
        // Null or empty text hides the message.
        message.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Null is ignored. The view is detached from any old parent, and each call appends another
     * view to the body.
     */
    fun setView(view: View?) {
        if (view == null) return
        (view.parent as? ViewGroup)?.removeView(view)
        // Full pages scroll their body themselves, so a ScrollView's single child goes to it alone.
        if (!inline && view is ScrollView && view.childCount == 1) return setView(view.getChildAt(0))
        // Any other ScrollView, one with zero or several children, falls through and is added as
        // it is.
        if (inline && view is ScrollView && view.childCount == 1) {
            // Inline pages host the single child of a ScrollView in a
            // NestedScrollView that fills the remaining height.
            val child = view.getChildAt(0)
            view.removeView(child)
            val replacement = NestedScrollView(activity).apply {
                isFillViewport = true
                // The tag is copied so code that looks the container up by tag finds the
                // replacement.
                tag = view.tag
                addView(child)
            }
            colors(replacement)
            body.addView(replacement, LinearLayout.LayoutParams(-1, 0, 1f))
            return
        }
        colors(view)
        // Non-editable text on an inline page fills the leftover height and shrinks from 15 sp to
        // 10 sp. An inline NestedScrollView also fills that height.
        val compactText = inline && view is TextView && view !is EditText
        val scroller = inline && view is NestedScrollView
        if (compactText) {
            (view as TextView).setAutoSizeTextTypeUniformWithConfiguration(
                10, 15, 1, TypedValue.COMPLEX_UNIT_SP
            )
        }
        body.addView(
            view,
            LinearLayout.LayoutParams(
                -1,
                if (compactText || scroller) 0 else LinearLayout.LayoutParams.WRAP_CONTENT,
                if (compactText || scroller) 1f else 0f
            )
        )
    }

    /**
     * Walks the whole subtree. For each EditText, the horizontal padding after styling is at least
     * 12 dp and keeps a larger original value: at density 2, 40 px stays 40 and 10 px becomes 24.
     */
    private fun colors(view: View) {
        if (view is EditText) {
            val left = view.paddingLeft
            val top = view.paddingTop
            val right = view.paddingRight
            val bottom = view.paddingBottom
            H2Style.input(view)
            view.setPadding(
                maxOf(dp(12), left), top,
                maxOf(dp(12), right), bottom
            )
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) colors(view.getChildAt(i))
        }
    }

    fun getButton(which: Int): Button? = buttons[which]

    fun setOnShowListener(listener: DialogInterface.OnShowListener?) {
        shown = listener
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissed = listener
    }

    val isShowing: Boolean get() = showing

    fun root(): View = root

    /**
     * Does nothing if the page is already showing or the activity is finishing.
     */
    fun show() {
        if (showing || activity.isFinishing) return
        // Hides the action row when every label was filtered out by action().
        actions.visibility = if (buttons.isEmpty()) View.GONE else View.VISIBLE
        // Uses the registered inline host if it is still alive; otherwise it uses the content
        // view, and `!!` throws if that view is missing.
        val parent = inlineHosts[activity]?.get()
            ?: activity.findViewById<ViewGroup>(android.R.id.content)!!
        host = parent
        previousFocus = (parent.findFocus() ?: activity.currentFocus)
            ?.let { WeakReference(it) }
        // Only children that are VISIBLE are hidden and recorded, so dismiss restores exactly
        // those. Children that were GONE or INVISIBLE keep their state, and the assistant's
        // banner stays in view.
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            if (child.visibility == View.VISIBLE && child.tag != "assist-banner") {
                hidden += child
                child.visibility = View.GONE
            }
        }
        // The page is pushed before its root is attached, so current() returns it from here on.
        stacks.getOrPut(activity) { mutableListOf() } += this
        parent.addView(root, ViewGroup.LayoutParams(-1, -1))
        if (inline) {
            // Checks the direct parent first and then walks up the ancestors to the first
            // CabinetScroll. It sets that view's keepSectionVisible flag and scrolls to the top of
            // its content, or to 0 if there is no content.
            val cabinet = (parent.parent as? CabinetScroll) ?: generateSequence(parent.parent) { it.parent }
                .filterIsInstance<CabinetScroll>()
                .firstOrNull()
            cabinet?.let {
                it.keepSectionVisible = true
                it.scrollTo(0, it.content?.top ?: 0)
            }
        }
        showing = true
        root.requestFocus()
        if (TvMode.enabled(activity)) TvFocusGuard.focusFirst(root)
        shown?.onShow(this)
    }

    /**
     * The cancel listener runs even when the page is not showing; dismiss() then returns at once.
     */
    override fun cancel() {
        cancelled?.onCancel(this)
        dismiss()
    }

    override fun dismiss() {
        if (!showing) return
        // The flag is cleared first, so a dismiss() call made from a listener below returns
        // immediately.
        showing = false
        activity.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(root.windowToken, 0)
        (root.parent as? ViewGroup)?.removeView(root)
        // Only the children this page hid are restored. Clearing the list lets a later show()
        // record them again.
        hidden.forEach { it.visibility = View.VISIBLE }
        hidden.clear()
        stacks[activity]?.remove(this)
        // Removing the empty list makes depth() return 0 and drops the map entry.
        if (stacks[activity]?.isEmpty() == true) stacks.remove(activity)
        if (TvMode.enabled(activity)) {
            // In TV mode, focus goes back to the earlier view if it is still shown and enabled;
            // otherwise the host or content view is passed to TvFocusGuard.focusFirst.
            val restored = previousFocus?.get()
                ?.takeIf { it.isShown && it.isEnabled }
            if (restored != null) {
                TvFocusGuard.focusAction(restored)
            } else {
                TvFocusGuard.focusFirst(host ?: activity.findViewById<ViewGroup>(android.R.id.content)!!)
            }
        }
        previousFocus = null
        // Fires last, after the views are restored and the stack is updated.
        dismissed?.onDismiss(this)
    }

    companion object {
        /**
         * Weak activity keys; each list is in show order, and its last element is the top page.
         */
        private val stacks = WeakHashMap<Activity, MutableList<PageScreen>>()
        private val inlineHosts = WeakHashMap<Activity, WeakReference<ViewGroup>>()

        @JvmStatic
        fun current(activity: Activity): PageScreen? = stacks[activity]?.lastOrNull()

        @JvmStatic
        fun depth(activity: Activity): Int = stacks[activity]?.size ?: 0

        /** Sets the view group pages of this activity are shown in; null clears it. */
        @JvmStatic
        fun inlineHost(activity: Activity, host: ViewGroup?) {
            if (host == null) inlineHosts.remove(activity)
            else inlineHosts[activity] = WeakReference(host)
        }

        @JvmStatic
        fun closeAll(activity: Activity) {
            // Iterates over a copy, because dismiss() removes pages from the live list. It closes
            // pages top first and calls no cancel listeners.
            stacks[activity]?.toList()?.asReversed()?.forEach(PageScreen::dismiss)
        }

        /** Close only the topmost child page.  Returns true when one was open. */
        @JvmStatic
        fun back(activity: Activity): Boolean {
            // Cancels rather than dismisses, so the top page's cancel listener fires. Returns
            // false when the activity has no open page.
            val page = current(activity) ?: return false
            page.cancel()
            return true
        }
    }
}
