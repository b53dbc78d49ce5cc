/*
 * Builds the shared dark look for views: a fixed color palette, dp-to-pixel conversion, rounded
 * background drawables and styling routines for buttons and text inputs. surface() supplies the
 * rounded fill that both button() and input() use as backgrounds, so its stroke rule applies to
 * them as well. icon() returns a stroked drawable drawn on a 24-unit grid, scaled to its bounds,
 * with the shape picked by an integer kind.
 */
package app.most.phone

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.Button
import android.widget.EditText

object H2Style {
    val bg = Color.rgb(16, 21, 28)
    val card = Color.rgb(26, 35, 45)
    val white = Color.rgb(239, 244, 247)
    val muted = Color.rgb(161, 175, 188)
    val accent = Color.rgb(124, 219, 198)
    val border = Color.rgb(45, 60, 73)
    val selected = Color.rgb(32, 57, 57)
    val bulb = Color.rgb(200, 244, 119)
    val amber = Color.rgb(219, 183, 120)
    val red = Color.rgb(237, 139, 139)
    /**
     * Truncates rather than rounds: at density 2.625, 14dp gives 36.75 and becomes 36 px, and at
     * density 0.75, 1dp becomes 0.
     */
    fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
    fun surface(context: Context, color: Int = card, radius: Int = 14) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radius).toFloat()
        // Fills equal to bg or accent get no outline. Every other fill gets a border stroke,
        // forced to at least 1 px so it does not vanish when 1dp truncates to 0.
        if (color != bg && color != accent) setStroke(dp(context, 1).coerceAtLeast(1), border)
    }
    fun button(
        view: Button,
        primary: Boolean = false,
        selected: Boolean = false,
        navigation: Boolean = false
    ) {
        val active = primary || selected
        val disabledColor = muted
        val textColor = when {
            active -> accent
            navigation -> muted
            else -> white
        }
        // Fill and outline are read from isEnabled only when this runs. Toggling isEnabled later
        // changes just the text color through the ColorStateList, so call button() again to update
        // the background.
        val enabledFill = when {
            !view.isEnabled -> card
            active -> H2Style.selected
            navigation -> bg
            else -> card
        }
        // StateListDrawable uses the first matching entry, and the empty state matches everything.
        // The focused entry must therefore come first, or the 2dp accent focus ring would never
        // show.
        val stateList = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), surface(view.context, enabledFill, if (navigation) 20 else 14).apply {
                setStroke(dp(view.context, 2), accent)
            })
            // Active, enabled buttons replace surface's border with a 1dp accent stroke.
            // Navigation buttons have a bg fill, so surface gives them no outline at all.
            addState(intArrayOf(), surface(view.context, enabledFill, if (navigation) 20 else 14).apply {
                if (active && view.isEnabled) setStroke(dp(view.context, 1).coerceAtLeast(1), accent)
            })
        }
        // The state list becomes the ripple's content, so the touch ripple is drawn over the
        // rounded fill.
        view.background = RippleDrawable(ColorStateList.valueOf(0x227CDBC6), stateList, null)
        view.backgroundTintList = null
        view.setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(disabledColor, textColor)
        ))
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Removing the state list animator drops the pressed elevation change. The lines below
        // undo the all-caps text, letter spacing and font padding that a default button style may
        // apply.
        view.stateListAnimator = null
        view.isAllCaps = false
        view.letterSpacing = 0f
        view.includeFontPadding = false
    }
    fun input(view: EditText) {
        view.background = surface(view.context)
        view.setTextColor(white); view.setHintTextColor(muted)
        view.typeface = Typeface.create("sans-serif", Typeface.NORMAL); view.textSize = 15f
        view.minHeight = dp(view.context, 48); view.setPadding(dp(view.context, 14), dp(view.context, 10), dp(view.context, 14), dp(view.context, 10))
    }
    /**
     * The result starts with 20dp square bounds. Drawing maps the 24-unit grid onto the bounds, so
     * in a 40 px box each unit becomes 40/24 ≈ 1.67 px, and the 1.7 stroke width scales with it.
     */
    fun icon(context: Context, kind: Int, color: Int) = object : Drawable() {
        // One pen is shared by every kind, and setAlpha and setColorFilter change this same pen.
        private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.STROKE; strokeWidth = 1.7f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        override fun draw(canvas: Canvas) {
            val save = canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
            // Kinds 0, 1 and 3 through 12 have their own shapes. Any other value, including 2,
            // falls through to the last branch.
            when (kind) {
                0 -> {
                    val path = Path().apply {
                        moveTo(8f, 17f); cubicTo(8f, 14f, 5f, 13f, 5f, 9f); cubicTo(5f, 5f, 8f, 2f, 12f, 2f)
                        cubicTo(16f, 2f, 19f, 5f, 19f, 9f); cubicTo(19f, 13f, 16f, 14f, 16f, 17f); close()
                    }
                    canvas.drawPath(path, pen); canvas.drawLine(12f, 17f, 12f, 11f, pen); canvas.drawLine(12f, 11f, 9f, 8f, pen)
                    canvas.drawLine(12f, 11f, 15f, 8f, pen); canvas.drawLine(8f, 20f, 16f, 20f, pen); canvas.drawLine(10f, 23f, 14f, 23f, pen)
                }
                1 -> {
                    canvas.drawRoundRect(RectF(5f, 3f, 19f, 21f), 1f, 1f, pen); canvas.drawRect(RectF(10f, 15f, 14f, 21f), pen); canvas.drawLine(3f, 21f, 21f, 21f, pen)
                    for (x in listOf(9f, 15f)) for (y in listOf(7f, 11f)) canvas.drawPoint(x, y, pen)
                }
                3 -> for (x in listOf(4f, 14f)) for (y in listOf(4f, 14f)) canvas.drawRoundRect(RectF(x, y, x + 6f, y + 6f), 1.5f, 1.5f, pen)
                4 -> { canvas.drawCircle(12f, 12f, 9f, pen); canvas.drawOval(RectF(8f, 3f, 16f, 21f), pen); canvas.drawLine(3f, 12f, 21f, 12f, pen) }
                5 -> {
                    canvas.drawRoundRect(RectF(2f, 5f, 22f, 19f), 4f, 4f, pen)
                    canvas.drawPath(Path().apply { moveTo(10f, 9f); lineTo(15f, 12f); lineTo(10f, 15f); close() }, pen)
                }
                6 -> { canvas.drawRoundRect(RectF(3f, 7f, 21f, 21f), 3f, 3f, pen); canvas.drawLine(6f, 3f, 18f, 3f, pen); canvas.drawLine(8f, 12f, 16f, 12f, pen) }
                7 -> { canvas.drawLine(9f, 6f, 15f, 12f, pen); canvas.drawLine(15f, 12f, 9f, 18f, pen) }
                // The style is switched back after drawing because the pen outlives this call and
                // every other kind expects a stroke.
                8 -> { pen.style = Paint.Style.FILL; for (y in listOf(5f, 12f, 19f)) canvas.drawCircle(12f, y, 1.6f, pen); pen.style = Paint.Style.STROKE }
                9 -> for (y in listOf(6f, 12f, 18f)) { canvas.drawPoint(4f, y, pen); canvas.drawLine(8f, y, 20f, y, pen) }
                10 -> {
                    canvas.drawPath(Path().apply {
                        // Walks 32 points around the center. When i % 4 is 1 or 2 the radius is
                        // 10, otherwise it is 8, which gives 8 raised steps. For example, i = 1
                        // sits at angle π/16, 10 units out.
                        for (i in 0 until 32) {
                            val a = Math.PI * 2 * i / 32
                            val r = if (i % 4 in 1..2) 10.0 else 8.0
                            val x = (12 + kotlin.math.cos(a) * r).toFloat()
                            val y = (12 + kotlin.math.sin(a) * r).toFloat()
                            if (i == 0) moveTo(x, y) else lineTo(x, y)
                        }
                        close()
                    }, pen)
                    canvas.drawCircle(12f, 12f, 3f, pen)
                }
                // A 300° arc starting at 35° leaves a 60° gap, and the two lines meet in a corner
                // at (20, 10) beside that gap.
                11 -> { canvas.drawArc(RectF(4f, 4f, 20f, 20f), 35f, 300f, false, pen); canvas.drawLine(20f, 4f, 20f, 10f, pen); canvas.drawLine(20f, 10f, 14f, 10f, pen) }
                12 -> { canvas.drawLine(4f, 6f, 20f, 6f, pen); canvas.drawRect(RectF(9f, 3f, 15f, 6f), pen); canvas.drawRoundRect(RectF(6f, 6f, 18f, 21f), 2f, 2f, pen); for (x in listOf(10f, 14f)) canvas.drawLine(x, 10f, x, 17f, pen) }
                else -> {
                    canvas.drawRoundRect(RectF(3f, 4f, 21f, 18f), 4f, 4f, pen); canvas.drawLine(7f, 18f, 7f, 21f, pen); canvas.drawLine(7f, 21f, 11f, 18f, pen)
                    canvas.drawLine(8f, 9f, 16f, 9f, pen); canvas.drawLine(8f, 13f, 13f, 13f, pen)
                }
            }
            // Restoring to the saved count undoes the translate and scale, so later drawing on the
            // same canvas is unaffected.
            canvas.restoreToCount(save)
        }
        override fun setAlpha(a: Int) { pen.alpha = a }
        override fun setColorFilter(f: ColorFilter?) { pen.colorFilter = f }
        @Deprecated("Drawable API") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }.apply { setBounds(0, 0, dp(context, 20), dp(context, 20)) }
}
