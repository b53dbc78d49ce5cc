/*
 * Draws and drives a vertical capsule-shaped VPN toggle whose thumb slides between the top (on)
 * and bottom (off) of the track. Taps, vertical swipes, D-pad up/down and accessibility clicks all
 * go through request, which shows the switch as busy at once and passes the wanted state to the
 * change callback after a frame. New values come in through state, which animates position, stores
 * connected and busy, and updates the spoken description. onDraw reads those fields, and the touch
 * handlers use trackHeight and hit so the touchable area matches the drawn capsule.
 */
package app.most.phone

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.PathInterpolator
import android.widget.Switch
import kotlin.math.abs

class ConnectionSwitch(context: Context) : View(context) {
    /**
     * Receives each requested state; only request invokes it, never state.
     */
    var change: ((Boolean) -> Unit)? = null
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Thumb place from 0 (bottom, off) to 1 (top, on); it changes only through the animator, the
     * direct set in state, or onDetachedFromWindow.
     */
    private var position = 0f
    private var animator: ValueAnimator? = null
    /**
     * Last wanted state, which can run ahead of connected while a request is pending; the thumb
     * target, the accessibility checked value and the lower label follow it.
     */
    private var requested = false
    private var connected = false
    private var busy = false
    private var touchInside = false
    private var requestSerial = 0L
    /**
     * Y of ACTION_DOWN, compared on ACTION_UP to tell a swipe from a tap.
     */
    private var downY = 0f

    init {
        isClickable = true
        isFocusable = true
        contentDescription = "VPN. Выключено"
        tag = "connection-switch"
    }

    /**
     * The animation starts from the current position, so a reversal mid-slide turns back without a
     * jump; connected and busy are overwritten on every call, even when on is unchanged.
     */
    fun state(on: Boolean, verified: Boolean, working: Boolean) {
        if (on != requested) {
            requested = on
            animator?.cancel()
            val target = if (on) 1f else 0f
            // With system animations turned off, the thumb jumps straight to its end.
            if (ValueAnimator.areAnimatorsEnabled()) {
                animator = ValueAnimator.ofFloat(position, target).apply {
                    duration = 350
                    interpolator = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)
                    addUpdateListener {
                        position = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            } else {
                position = target
            }
        }
        connected = verified; busy = working
        // Busy wins over verified: working with on false reads as disconnecting and working with
        // on true as connecting; otherwise verified picks on or off.
        contentDescription = "VPN. ${when { working && !on -> "Отключение"; working -> "Подключение"; verified -> "Включено"; else -> "Выключено" }}"
        invalidate()
    }

    /**
     * Reserves 48 dp for the labels when the view is at least 100 dp tall, else 8 dp, with a floor
     * of 28 dp and a cap of 139 dp; e.g. at density 2 and height 400 px, 400 − 96 = 304 is capped
     * to 278.
     */
    private fun trackHeight(): Float {
        val density = resources.displayMetrics.density
        return minOf(139f * density, (height - (if (height >= 100f * density) 48f else 8f) * density).coerceAtLeast(28f * density))
    }

    // Tests the point against the capsule-shaped track in its 49x139 design units.
    private fun hit(x: Float, y: Float): Boolean {
        val h = trackHeight(); val top = (height - h) / 2
        val rx = (x - width / 2f) / minOf(resources.displayMetrics.density, width / 60f)
        val ry = (y - top) * 139f / h
        if (rx < -24.5f || rx > 24.5f || ry < 0 || ry > 139) return false
        // Clamping ry to the straight section turns each rounded end into a circle of radius 24.5
        // (600.25 = 24.5²); e.g. rx 20, ry 10 gives dy −14.5 and 400 + 210.25 = 610.25, so that
        // corner point misses.
        val dy = ry - ry.coerceIn(24.5f, 114.5f); return rx * rx + dy * dy <= 600.25f
    }

    // The serial lets a later request cancel the delivery of an earlier one.
    private fun request(next: Boolean) {
        val serial = ++requestSerial
        // Marks the switch busy and unverified at once, before the callback runs.
        state(next, false, true); invalidate()
        // When detached, the callback runs at once; otherwise it waits for the next animation
        // frame plus one more message-queue turn and is dropped if a newer request came in or the
        // view left the window.
        if (!isAttachedToWindow) change?.invoke(next)
        else postOnAnimation { post { if (serial == requestSerial && isAttachedToWindow) change?.invoke(next) } }
    }
    override fun getAccessibilityClassName(): CharSequence = Switch::class.java.name
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) { super.onInitializeAccessibilityNodeInfo(info); info.isCheckable = true; info.isChecked = requested }
    /**
     * Returns true even when disabled, but then nothing changes.
     */
    override fun performClick(): Boolean { super.performClick(); if (isEnabled) request(!requested); return true }
    /**
     * Up always means on and down means off; auto-repeats are ignored, and the key is consumed
     * even when the state already matches.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean { if (isEnabled && event.repeatCount == 0 && keyCode in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)) { val next = keyCode == KeyEvent.KEYCODE_DPAD_UP; if (next != requested) request(next); return true }; return super.onKeyDown(keyCode, event) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            // A down outside the capsule returns false, so the gesture is not claimed and later
            // events of it are not delivered here.
            MotionEvent.ACTION_DOWN -> { touchInside = hit(event.x, event.y); if (!touchInside) return false; downY = event.y; isPressed = true; return true }
            // Leaving the capsule ends the press for the rest of the gesture; moving back in does
            // not restore it.
            MotionEvent.ACTION_MOVE -> { if (!hit(event.x, event.y)) { touchInside = false; isPressed = false } ; return true }
            // Vertical movement beyond touch slop is a swipe whose release half sets the state
            // (upper half means on); a shorter movement is a tap that toggles through
            // performClick.
            MotionEvent.ACTION_UP -> { isPressed = false; val inside = touchInside && hit(event.x, event.y); touchInside = false; if (!inside) return true; if (abs(event.y - downY) > ViewConfiguration.get(context).scaledTouchSlop) { val next = event.y < height / 2f; if (next != requested) request(next) } else performClick(); return true }
            MotionEvent.ACTION_CANCEL -> { touchInside = false; isPressed = false; return true }
        }
        return true
    }

    // A cancelled thumb would stay part-way, so it is set to its end.
    override fun onDetachedFromWindow() { animator?.cancel(); position = if (requested) 1f else 0f; super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        super.onDraw(c); val density = resources.displayMetrics.density
        val centerX = width / 2f; val h = trackHeight(); val top = (height - h) / 2f
        // ink is shared across draws and each pass leaves it changed, so shader, style and text
        // settings are reset first.
        ink.shader = null; ink.style = Paint.Style.FILL; ink.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        ink.textSize = 10f * resources.displayMetrics.scaledDensity; ink.textAlign = Paint.Align.CENTER
        // Labels appear only at 100 dp and taller, the same threshold that gives trackHeight its
        // larger margin.
        if (height >= 100f * density) {
            ink.color = when { busy -> H2Style.amber; connected -> H2Style.bulb; else -> Color.rgb(113, 132, 115) }
            c.drawText("ВКЛ", centerX, top - 12f * density, ink)
            ink.color = when { !requested -> H2Style.white; else -> Color.rgb(113, 132, 115) }
            c.drawText("ВЫКЛ", centerX, top + h + 21f * density, ink)
        }
        // From here drawing uses 49x139 design units with the origin at the track's top centre,
        // the same mapping hit uses.
        c.save(); c.translate(centerX, top); c.scale(minOf(density, width / 60f), h / 139f)
        ink.shader = LinearGradient(-24.5f, 0f, 24.5f, 0f, Color.parseColor("#0a100b"), Color.parseColor("#141c15"), Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(-24.5f, 0f, 24.5f, 139f), 24.5f, 24.5f, ink); ink.shader = null; ink.style = Paint.Style.STROKE; ink.strokeWidth = 1f; ink.color = Color.parseColor("#3d503d"); c.drawRoundRect(RectF(-24.5f, 0f, 24.5f, 139f), 24.5f, 24.5f, ink); ink.style = Paint.Style.FILL
        // Thumb top runs from 6 at position 1 to 78 at position 0; with its 53-unit height, this
        // leaves 6 units above it at the top and 8 below it at the bottom of the 139-unit track.
        val thumbTop = 6f + (1f - position) * 72f
        // Shadow sits 3 units lower and ends 3 units below the thumb.
        ink.color = Color.argb(100, 0, 0, 0); c.drawRoundRect(RectF(-18.5f, thumbTop + 3f, 18.5f, thumbTop + 56f), 18.5f, 18.5f, ink)
        // connected overrides busy for the thumb colours.
        val colors = if (connected) arrayOf("#def9b9", "#a9cc83") else if (busy) arrayOf("#efd4a1", "#aa824c") else arrayOf("#9caa9d", "#647366")
        ink.shader = LinearGradient(0f, thumbTop, 0f, thumbTop + 53f, Color.parseColor(colors[0]), Color.parseColor(colors[1]), Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(-18.5f, thumbTop, 18.5f, thumbTop + 53f), 18.5f, 18.5f, ink); ink.shader = null
        ink.strokeCap = Paint.Cap.ROUND
        // Each of the three grip marks is a 2-unit dark stroke with a 1-unit light line one unit
        // beneath it.
        for (offset in listOf(-6f, 0f, 6f)) { ink.color = Color.parseColor(if (connected) "#eaffce" else "#b0beb2"); ink.strokeWidth = 1f; c.drawLine(-8.5f, thumbTop + 27.5f + offset, 8.5f, thumbTop + 27.5f + offset, ink); ink.color = Color.parseColor(if (connected) "#668346" else if (busy) "#79603a" else "#3c4a3e"); ink.strokeWidth = 2f; c.drawLine(-8.5f, thumbTop + 26.5f + offset, 8.5f, thumbTop + 26.5f + offset, ink) }
        // Focus ring sits 1.5 units outside the track on each side.
        if (hasFocus()) { ink.style = Paint.Style.STROKE; ink.strokeWidth = 2f; ink.color = H2Style.bulb; c.drawRoundRect(RectF(-26f, -1f, 26f, 140f), 26f, 26f, ink); ink.style = Paint.Style.FILL }
        c.restore()
    }
}
