/*
 * A vertical layout that shows a two-column table of device counts and monthly estimates in
 * rubles, read from a JSON array, followed by a small muted note. The constructor builds the table
 * and the note, measures a row height from a probe text view, and then calls render to fill the
 * table. The table's background is the border color and every cell has the card color, so the 1dp
 * gaps left between cells show up as grid lines. Because render clears the table first, calling it
 * again rebuilds the rows instead of adding to them.
 */
package app.most.phone

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.json.JSONArray
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class MonthlyTariffTable(
    context: Context,
    private val entries: JSONArray,
    idleNote: String
) : LinearLayout(context) {
    private val white = H2Style.white
    private val muted = H2Style.muted
    private val card = H2Style.card
    private val line = H2Style.border
    private val table = TableLayout(context)
    private val note = TextView(context)
    private val rowHeight: Int

    init {
        orientation = VERTICAL
        tag = "monthly-tariff-table"
        table.tag = "monthly-tariff-grid"
        table.setBackgroundColor(line)
        // The bottom padding is zero because each row already adds a 1dp bottom margin, which
        // closes the grid at the bottom.
        table.setPadding(dp(1), dp(1), dp(1), 0)
        addView(table, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        note.text = "Примерная сумма за все устройства.\n" + idleNote
        note.setTextSize(12f)
        note.maxLines = 3
        note.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP)
        note.setTextColor(muted)
        note.setPadding(0, dp(6), 0, dp(2))
        addView(note, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Row height is derived from the line spacing of a 13sp text plus padding.
        val probe = TextView(context)
        probe.setTextSize(13f)
        // The result is the font spacing plus 8dp, scaled by 0.9 and truncated. For example, with
        // a font spacing of 45px at density 3, dp(8) is 24, so (45+24)*0.9 = 62.1, which gives
        // 62px.
        rowHeight = ((probe.paint.fontSpacing + dp(8)) * .9f).toInt()
        render()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun cell(value: String, header: Boolean) = TextView(context).apply {
        text = value
        setTextColor(if (header) muted else white)
        textSize = 13f
        setSingleLine(true)
        setHorizontallyScrolling(false)
        setAutoSizeTextTypeUniformWithConfiguration(11, 13, 1, TypedValue.COMPLEX_UNIT_SP)
        gravity = Gravity.CENTER
        setPadding(dp(10), 0, dp(10), 0)
        if (header) setTypeface(typeface, Typeface.BOLD)
        setBackgroundColor(card)
    }

    /**
     * Each cell is 1dp shorter than rowHeight. The left cell takes 43% of the width and has a 1dp
     * right margin, and the right cell takes 57%, so the border color shows through between them
     * and below the row.
     */
    private fun row(left: String, right: String, header: Boolean) {
        val row = TableRow(context)
        row.isBaselineAligned = false
        row.addView(
            cell(left, header),
            TableRow.LayoutParams(0, rowHeight - dp(1), .43f).apply { rightMargin = dp(1) }
        )
        row.addView(
            cell(right, header),
            TableRow.LayoutParams(0, rowHeight - dp(1), .57f)
        )
        table.addView(
            row,
            TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight - dp(1)).apply { bottomMargin = dp(1) }
        )
    }

    private fun render() {
        table.removeAllViews()
        row("Устройств", "В месяц, ₽", true)
        val rubles = DecimalFormat(
            "#,##0.00",
            DecimalFormatSymbols(Locale.forLanguageTag("ru-RU"))
        )
        // HALF_UP makes a value of "1234.565" show as 1 234,57, using the Russian locale's
        // grouping space and decimal comma.
        rubles.roundingMode = RoundingMode.HALF_UP
        for (index in 0 until entries.length()) {
            val offer = entries.getJSONObject(index)
            // The amount is parsed from a string into BigDecimal, so it is not rounded through a
            // double. A missing or non-numeric value gives null, and the row shows a dash.
            val amount = offer.optString("monthly_estimate").toBigDecimalOrNull()
            // A missing devices field shows as 0.
            row(offer.optInt("devices").toString(), amount?.let(rubles::format) ?: "—", false)
        }
    }
}
