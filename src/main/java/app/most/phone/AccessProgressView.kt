/*
 * Shows two labelled rows, access first and connection second, each with a percent text and a
 * drawn mark. The rows are built once in init in that fixed order, and show maps a CheckProgress
 * onto them by index, so both orders must match. Each call recolours the percent, sets the mark to
 * a tick, a cross or blank, and rebuilds the row's accessibility description.
 */
package app.most.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class AccessProgressView(context: Context) : LinearLayout(context) {
  /**
   * Keeps the plain label so the description can be rebuilt on each show without reading it back
   * from the TextView.
   */
  private data class Row(val box: LinearLayout, val label: String, val percent: TextView, val mark: Mark)

  private val white = Color.rgb(243, 247, 250)
  private val muted = Color.rgb(174, 188, 203)
  private val mint = Color.rgb(106, 224, 190)
  private val red = Color.rgb(255, 135, 135)
  private val rows: List<Row>

  init {
    orientation = VERTICAL
    rows = listOf("Проверка доступа", "Проверка связи").map { label ->
      val box = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        isBaselineAligned = false
      }
      val text = TextView(context).apply {
        this.text = label
        setTextColor(white)
        setSingleLine(true)
        setHorizontallyScrolling(false)
        // Text shrinks from 14 down to 8 sp in 1 sp steps so it stays on one line within the
        // weighted width.
        setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, TypedValue.COMPLEX_UNIT_SP)
      }
      box.addView(text, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
      text.gravity = Gravity.CENTER_VERTICAL
      val percent = TextView(context).apply {
        this.text = "0%"
        setTextColor(muted)
        textSize = 13f
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        setSingleLine(true)
        setHorizontallyScrolling(false)
        setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP)
      }
      box.addView(percent, LayoutParams(dp(50), LayoutParams.MATCH_PARENT))
      val mark = Mark(context)
      box.addView(mark, LayoutParams(dp(28), dp(28)).apply { leftMargin = dp(10) })
      addView(box, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
      Row(box, label, percent, mark)
    }
  }

  fun show(progress: CheckProgress) {
    listOf(progress.access, progress.connection).forEachIndexed { index, item ->
      val row = rows[index]
      // SKIPPED shows a dash instead of a number, and every other phase shows item.percent, so 40
      // becomes "40%".
      row.percent.text = if (item.phase == CheckProgress.Phase.SKIPPED) "—" else "${item.percent}%"
      row.percent.setTextColor(when (item.phase) {
        CheckProgress.Phase.PASSED -> mint
        CheckProgress.Phase.FAILED, CheckProgress.Phase.SKIPPED -> red
        else -> muted
      })
      // null means onDraw draws nothing, and invalidate is needed because setting result alone
      // does not trigger a redraw.
      row.mark.result = when (item.phase) {
        CheckProgress.Phase.PASSED -> true
        CheckProgress.Phase.FAILED, CheckProgress.Phase.SKIPPED -> false
        else -> null
      }
      row.mark.invalidate()
      val status = when (item.phase) {
        CheckProgress.Phase.PASSED -> "успешно"
        CheckProgress.Phase.FAILED -> "ошибка"
        CheckProgress.Phase.SKIPPED -> "не выполнена: нет доступа"
        CheckProgress.Phase.WAITING -> "ожидание"
        else -> "выполняется"
      }
      // Reuses the percent text just set, giving for example the label, then "40%", then the
      // status word.
      row.box.contentDescription = "${row.label}: ${row.percent.text}, $status"
    }
  }

  /**
   * Draws a tick for true or a cross for false as fractions of its own size, and the second moveTo
   * splits the cross into two separate strokes.
   */
  private class Mark(context: Context) : View(context) {
    var result: Boolean? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    override fun onDraw(canvas: Canvas) {
      val value = result ?: return
      paint.color = if (value) Color.rgb(106, 224, 190) else Color.rgb(255, 135, 135)
      // The stroke scales with the view, so a 28 dp mark at density 2 (56 px) gets a 5.6 px line.
      paint.strokeWidth = width / 10f
      val path = Path()
      if (value) {
        path.moveTo(width * .18f, height * .52f)
        path.lineTo(width * .42f, height * .75f)
        path.lineTo(width * .84f, height * .24f)
      } else {
        path.moveTo(width * .24f, height * .24f)
        path.lineTo(width * .76f, height * .76f)
        path.moveTo(width * .76f, height * .24f)
        path.lineTo(width * .24f, height * .76f)
      }
      canvas.drawPath(path, paint)
    }
  }

  /**
   * Truncates to whole pixels, so 28 dp at density 2.625 gives 73 rather than 73.5.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
