/*
 * Draws a round, tappable connection control whose brightness follows a glow value from 0 to 1,
 * and which pulses amber while a connection is in progress. Callers push status through state,
 * which sets the connected flag, animates glow toward its new end value, and stores the busy flag
 * and the spoken description. Touches count only inside a circle around the centre. Drawing scales
 * a fixed-size picture to fit the view and redraws every 50 ms while busy.
 */
package app.most.phone

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.Button
import kotlin.math.min

class ConnectionButton(context: Context) : View(context) {
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private var connected = false
    private var busy = false
    private var glow = 0f
    private var touchInside = false
    private var animator: ValueAnimator? = null

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * For example, a 300×400 px view at density 2 gives min(132, 224) = 132 px.
     */
    private fun radius(): Float = (min(width, height) * 0.44f).coerceAtMost(112f * density).coerceAtLeast(0f)
    private fun hit(x: Float, y: Float): Boolean {
        val dx = x - width / 2f
        val dy = y - height / 2f
        return dx * dx + dy * dy <= radius() * radius()
    }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name
    override fun performClick(): Boolean = super.performClick()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchInside = hit(event.x, event.y)
                isPressed = touchInside
                invalidate()
                // Returning false for a press outside the circle leaves the gesture unclaimed, so
                // the view gets none of that gesture's later events.
                return touchInside
            }
            // Leaving the circle ends the press for the rest of the gesture; moving back inside
            // does not restore it.
            MotionEvent.ACTION_MOVE -> if (!hit(event.x, event.y)) {
                touchInside = false
                isPressed = false
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val shouldClick = touchInside && hit(event.x, event.y)
                touchInside = false
                isPressed = false
                invalidate()
                if (shouldClick) performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                touchInside = false
                isPressed = false
                invalidate()
            }
        }
        return true
    }

    fun state(steps: Int, @Suppress("UNUSED_PARAMETER") accent: Int, connecting: Boolean, description: String) {
        // Only three verified steps with no connection in progress count as connected, so 3 steps
        // while still connecting stay unlit.
        val nextConnected = steps == 3 && !connecting
        if (nextConnected != connected) {
            connected = nextConnected
            animator?.cancel()
            val target = if (connected) 1f else 0f
            if (ValueAnimator.areAnimatorsEnabled()) {
                // Starting from the current glow, rather than from 0 or 1, lets a reversal halfway
                // through continue from where the glow is.
                animator = ValueAnimator.ofFloat(glow, target).apply {
                    duration = 400L
                    interpolator = PathInterpolator(0.25f, 0.1f, 0.25f, 1f)
                    addUpdateListener {
                        glow = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            } else {
                // When animators are disabled system-wide, glow jumps straight to its end value.
                glow = target
            }
        }
        busy = connecting
        contentDescription = "Лампочка H2·VPN. $description"
        invalidate()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        // A cancelled glow would stay part-lit, so it is set to its end.
        glow = if (connected) 1f else 0f
        super.onDetachedFromWindow()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Рисунок рассчитан на поле 240×260.
        val scale = min(width / 240f, height / 260f).coerceAtMost(1.15f * density) *
            if (isPressed) 0.97f else 1f
        // At 480×520 px and density 2, both ratios are 2, which is under the 2.3 cap, so the scale
        // is 2, or 1.94 while pressed; a zero-sized view draws nothing.
        if (scale <= 0f) return
        c.save()
        // This puts the drawing point (95, 122.5) at the view's centre whatever the scale.
        c.translate(width / 2f - 95f * scale, height / 2f - 122.5f * scale)
        c.scale(scale, scale)

        // Every step below shares one paint, so the shader and style are reset before each group;
        // a leftover gradient would tint later strokes.
        ink.shader = null
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = 1f
        ink.color = Color.argb(13, 200, 244, 119)
        listOf(145f, 105f).forEach { c.drawCircle(95f, 108f, it, ink) }

        // Gradient alpha scales with glow, so at 0.5 the centre alpha is 19 of 255; a glow near
        // zero skips the fill.
        if (glow > 0.001f) {
            ink.style = Paint.Style.FILL
            ink.shader = RadialGradient(
                95f, 106f, 135f,
                intArrayOf(
                    Color.argb((38 * glow).toInt(), 200, 244, 119),
                    Color.argb((14 * glow).toInt(), 200, 244, 119),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.7f, 1f),
                Shader.TileMode.CLAMP,
            )
            c.drawCircle(95f, 106f, 135f, ink)
        }

        ink.shader = null
        ink.style = Paint.Style.STROKE
        ink.strokeCap = Paint.Cap.ROUND
        ink.strokeJoin = Paint.Join.ROUND
        // The colour blends linearly with glow, from rgb(113, 132, 115) when unlit to rgb(200,
        // 244, 119), the same hue as the rings.
        ink.color = if (busy && !connected) H2Style.amber else Color.rgb(
            (113 + 87 * glow).toInt(),
            (132 + 112 * glow).toInt(),
            (115 + 4 * glow).toInt(),
        )
        // Alpha is set after the colour because setting a colour also replaces the alpha; the busy
        // pulse swings between 145 and 235 over about 1.9 s.
        ink.alpha = if (busy && !connected) (190 + 45 * kotlin.math.sin(SystemClock.elapsedRealtime() / 300.0)).toInt() else 255
        ink.strokeWidth = 5f
        // Each tick moves to its point and rotates by its angle, so one vertical 12-unit line
        // serves all five ticks.
        listOf(
            Triple(96.5f, -0.5f, 0f), Triple(27.5f, 20.5f, -40f), Triple(166.5f, 20.5f, 40f),
            Triple(2.5f, 76.5f, -80f), Triple(191.5f, 76.5f, 80f),
        ).forEach { (x, y, r) -> c.save(); c.translate(x, y); c.rotate(r); c.drawLine(0f, -6f, 0f, 6f, ink); c.restore() }
        val path = Path().apply {
            moveTo(38f, 109f)
            cubicTo(38f, 94f, 18f, 87f, 18f, 60f); cubicTo(18f, 36.804f, 36.804f, 18f, 60f, 18f)
            cubicTo(83.196f, 18f, 102f, 36.804f, 102f, 60f); cubicTo(102f, 87f, 82f, 94f, 82f, 109f); close()
            moveTo(39f, 121f); lineTo(81f, 121f); moveTo(43f, 133f); lineTo(77f, 133f); moveTo(50f, 145f); lineTo(70f, 145f)
            moveTo(60f, 107f); lineTo(60f, 70f); moveTo(42f, 61f); lineTo(60f, 79f); lineTo(78f, 61f)
        }
        // The path uses its own coordinates, shifted by (20, 31) and enlarged 1.275 times, inside
        // a save/restore so the outer transform is kept.
        c.save(); c.translate(20f, 31f); c.scale(1.275f, 1.275f)
        ink.strokeWidth = 5.5f
        c.drawPath(path, ink); c.restore()

        if (hasFocus()) {
            ink.alpha = 255
            ink.color = H2Style.bulb
            ink.strokeWidth = 1.2f
            ink.pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
            c.drawCircle(95f, 108f, 103f, ink)
            ink.pathEffect = null
        }
        c.restore()
        // Scheduling the next frame from onDraw keeps the pulse moving, and the loop stops once
        // busy is cleared or animators are disabled.
        if (busy && ValueAnimator.areAnimatorsEnabled()) postInvalidateDelayed(50L)
    }
}
