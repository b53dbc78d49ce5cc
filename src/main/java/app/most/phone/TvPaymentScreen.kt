/*
 * Builds a TV payment screen: a title, then a body row with payment instructions on the left and a
 * QR code for the payment URL on the right, then a row with a back button and a check button. The
 * caller supplies the back and check actions, can update the exposed status label, insert a fee
 * line or hide the QR later. Focus is delegated to TvFocusGuard, which is prepared after
 * construction and after every layout, re-checked when the window regains focus, and given each
 * key event before the children see it.
 */
package app.most.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class TvPaymentScreen(
    context: Context,
    url: String?,
    amount: String,
    back: () -> Unit,
    check: () -> Unit,
) : LinearLayout(context) {
    private val focusGuard = TvFocusGuard(this)
    /**
     * Null when no URL is given; the right-hand panel then stays an empty FrameLayout.
     */
    private val code = url?.let { PaymentQr(context, it).apply { tag = "payment-qr" } }
    val status = label("Ожидаю оплату · проверяю автоматически", 18f).apply {
        tag = "payment-status"
        setTextColor(H2Style.accent)
    }
    /**
     * Assigned in init, not at declaration, and public so the caller can reach the button after
     * construction.
     */
    val checkButton: Button

    init {
        orientation = VERTICAL
        setBackgroundColor(H2Style.bg)
        setPadding(dp(32), dp(24), dp(32), dp(24))
        addView(label("H2 · Пополнение баланса", 26f))
        val body = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        addView(
            body,
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ).apply {
                topMargin = dp(16)
                bottomMargin = dp(16)
            },
        )
        val instructions = LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        // Equal weights give the instructions column and the QR panel half the row each, minus the
        // 24dp gap.
        body.addView(instructions, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { rightMargin = dp(24) })
        // An empty amount falls back to a generic payment line; the tag lets showFeeNotice find
        // this label later.
        instructions.addView(label(amount.ifEmpty { "Оплата через СБП" }, 34f).apply { tag = "payment-amount" })
        instructions.addView(
            label(
                "Наведите камеру телефона\nна QR-код и оплатите через банк.",
                22f,
            ),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) },
        )
        instructions.addView(
            label(
                "Оплата пополнит баланс этого телевизора.\nQR ведёт на уже созданный платёж.",
                18f,
            ),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) },
        )
        instructions.addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })
        body.addView(FrameLayout(context), LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        // Child 1 of body is the FrameLayout added just above, so the instructions view must stay
        // first in body for this cast to hold.
        code?.let { body.getChildAt(1).let { panel -> (panel as FrameLayout).addView(it, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)) } }
        val controls = LinearLayout(context)
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, dp(56)))
        controls.addView(
            Button(context).apply {
                text = "Вернуться в H2"
                textSize = 18f
                tag = "payment-back"
                H2Style.button(this)
                onAction { back() }
            },
            LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { rightMargin = dp(16) },
        )
        checkButton = Button(context).apply {
            text = "Проверить оплату"
            textSize = 18f
            tag = "payment-check"
            H2Style.button(this, primary = true)
            onAction { check() }
        }
        controls.addView(checkButton, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        TvFocusGuard.prepare(this)
        // Runs after prepare so the check button starts with focus.
        checkButton.requestFocus()
    }

    /**
     * Inserts the fee text directly under the amount label; blank text is ignored, and each
     * non-blank call adds one more label.
     */
    fun showFeeNotice(value: String) {
        if (value.isBlank()) {
            return
        }
        val amount = findViewWithTag<TextView>("payment-amount")
        val parent = amount.parent as LinearLayout
        parent.addView(
            label(value, 16f).apply { tag = "payment-fee" },
            parent.indexOfChild(amount) + 1,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            },
        )
    }

    fun hideQr() {
        // INVISIBLE keeps the QR's space in the layout, so the instructions and buttons do not
        // move.
        code?.visibility = INVISIBLE
    }

    /**
     * Lets the host pass remote keys to the same focus guard used in dispatchKeyEvent.
     */
    fun handleRemoteKey(event: KeyEvent): Boolean = focusGuard.consumeRepairKey(event)

    /**
     * Runs after the children have their positions, so the guard works on the final layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        TvFocusGuard.prepare(this)
        focusGuard.ensure()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            focusGuard.ensure()
        }
    }

    /**
     * If the guard consumes the key, the children never receive it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        focusGuard.consumeRepairKey(event) || super.dispatchKeyEvent(event)

    private fun dp(value: Int) = H2Style.dp(context, value)

    private fun label(value: String, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(H2Style.white)
    }

    private class PaymentQr(context: Context, url: String) : android.view.View(context) {
        /**
         * With a requested size of 0 the matrix has one cell per module plus the 4-module quiet
         * zone, so onDraw does all the scaling.
         */
        private val matrix: BitMatrix =
            QRCodeWriter().encode(
                url,
                BarcodeFormat.QR_CODE,
                0,
                0,
                mapOf(
                    EncodeHintType.MARGIN to 4,
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                ),
            )
        private val ink = Paint().apply {
            color = Color.BLACK
            isAntiAlias = false
        }

        init {
            contentDescription = "QR-код оплаты с телефона"
        }

        /**
         * The view is square, with a side equal to the smallest of the offered width, the offered
         * height and 360dp; for example, 500 by 400 px at density 2 gives min(500, 400, 720) =
         * 400.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val available = minOf(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec),
                H2Style.dp(context, 360),
            )
            setMeasuredDimension(available, available)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)
            // Integer division keeps every module a whole number of pixels, for example 400 / 33 =
            // 12; the result is never below 1, so a view narrower than the matrix still draws at
            // one pixel per module.
            val scale = (minOf(width, height) / matrix.width).coerceAtLeast(1)
            // Centres the code in the leftover space: (400 - 33 * 12) / 2 = 2. When the matrix is
            // wider than the view this goes negative and the code is clipped evenly on both sides.
            val left = (width - matrix.width * scale) / 2
            val top = (height - matrix.height * scale) / 2
            repeat(matrix.height) { row ->
                repeat(matrix.width) { column ->
                    if (matrix[column, row]) {
                        canvas.drawRect(
                            left + column * scale.toFloat(),
                            top + row * scale.toFloat(),
                            left + (column + 1) * scale.toFloat(),
                            top + (row + 1) * scale.toFloat(),
                            ink,
                        )
                    }
                }
            }
        }
    }
}
