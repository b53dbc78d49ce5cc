/*
 * Shows a scrollable card made of optional notice and compatibility boxes, then the payload text
 * with its caption, then a QR code of the payload held at the bottom. The constructor builds
 * everything once: the views are stacked in the vertical content layout, and a weighted spacer
 * takes up the spare height. On each measure pass the card picks a height, shrinks the QR view to
 * fit that height and the width, and then measures itself at exactly that height so the spacer can
 * push the code down.
 */
package app.most.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * The QR matrix is encoded while the fields initialise, so an encoding failure for the payload
 * surfaces from this constructor.
 */
class CodeCard(
    context: Context,
    payload: String,
    caption: String = "",
    notice: CharSequence? = null,
    compatibility: CharSequence? = null,
) : NestedScrollView(context) {
    private val qr = QrCode(context, payload).apply { tag = "payload-qr" }
    private val label = TextView(context).apply {
        // An empty caption leaves only the payload; otherwise the caption goes on its own line
        // below it, so "abc" and "note" give two lines.
        text = if (caption.isEmpty()) payload else "$payload\n$caption"
        textSize = 13f
        setTextColor(H2Style.white)
        setTextIsSelectable(true)
        gravity = Gravity.CENTER_HORIZONTAL
    }
    val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        // Fill-viewport stretches the content to the viewport height when the content is shorter,
        // and that stretch is the room the weighted spacer takes.
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        if (notice != null) {
            content.addView(
                TextView(context).apply {
                    text = notice
                    textSize = 13f
                    setTextColor(H2Style.white)
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                    background = GradientDrawable().apply {
                        setColor(H2Style.card)
                        cornerRadius = dp(10).toFloat()
                        setStroke(dp(1), H2Style.amber)
                    }
                    tag = "link-notice"
                },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) },
            )
        }
        if (compatibility != null) {
            content.addView(
                TextView(context).apply {
                    text = compatibility
                    textSize = 13f
                    setTextColor(H2Style.white)
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                    background = GradientDrawable().apply {
                        setColor(H2Style.selected)
                        cornerRadius = dp(10).toFloat()
                        setStroke(dp(1), H2Style.accent)
                    }
                    tag = "link-compatibility"
                },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) },
            )
        }
        content.addView(
            label,
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) },
        )
        // Распорка занимает свободную высоту и прижимает QR-код к низу карточки.
        content.addView(Space(context), LinearLayout.LayoutParams(-1, 0, 1f))
        // The 192 dp size here is only a starting value, because onMeasure overwrites it on every
        // pass.
        content.addView(
            qr,
            LinearLayout.LayoutParams(dp(192), dp(192)).apply { gravity = Gravity.CENTER_HORIZONTAL },
        )
        addView(content, FrameLayout.LayoutParams(-1, -2))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // When the height is unbounded, for example inside another scroller, a height of 320 dp is
        // assumed.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            dp(320)
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        // QR-код ужимается до доступной ширины и высоты, но не больше 192 dp.
        val qrSize = minOf(width, minOf((height - dp(8)).coerceAtLeast(0), dp(192)))
        qr.layoutParams.width = qrSize
        qr.layoutParams.height = qrSize
        // Both views are flagged so that the new size is measured again in this pass instead of a
        // cached measurement being reused.
        qr.forceLayout()
        content.forceLayout()
        // Passing EXACTLY makes the card take the chosen height whatever the parent offered.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    /**
     * Converts dp to pixels and truncates toward zero: 10 dp at density 2.75 is 27.5, which
     * becomes 27 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private class QrCode(context: Context, payload: String) : View(context) {
        // A requested size of 0×0 yields the smallest matrix, with one cell per module plus the
        // 4-module margin on each side.
        private val matrix: BitMatrix = QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
        )
        private val ink = Paint().apply {
            color = Color.BLACK
            isAntiAlias = false
        }
        init {
            contentDescription = "QR-код"
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)
            // Cells are whole pixels: a 384 px view and a 29-cell matrix give 13 px cells, 377 px
            // in total, so left is 3 px; when the view is narrower than the matrix, cells stay at
            // 1 px and the code spills past the edges.
            val module = (minOf(width, height) / matrix.width).coerceAtLeast(1)
            val left = (width - module * matrix.width) / 2
            val top = (height - module * matrix.height) / 2
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                if (matrix[x, y]) canvas.drawRect(
                    (left + x * module).toFloat(),
                    (top + y * module).toFloat(),
                    (left + x * module + module).toFloat(),
                    (top + y * module + module).toFloat(),
                    ink,
                )
            }
        }
    }
}
