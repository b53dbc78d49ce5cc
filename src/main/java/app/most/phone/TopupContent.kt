/*
 * Adapts a panel of a summary view above two rows of text fields to short heights. Before the
 * normal measure pass, onMeasure checks whether the summary fits. If it does not, the summary is
 * hidden and both rows and their fields shrink; otherwise they return to full size. LinearLayout
 * then measures with the updated layout params.
 */
package app.most.phone

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

internal class TopupContent constructor(private val activity: MainActivity) :
    LinearLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When the height is short, the first child is hidden and the input rows shrink
        if (childCount == 3 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // This applies only with exactly three children and a bounded height; in any other
            // case nothing is changed.
            val size = MeasureSpec.getSize(heightMeasureSpec)
            val summary: View = getChildAt(0)
            // UNSPECIFIED gives the first child's natural height.
            summary.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val compact = size < (summary.getMeasuredHeight() + activity.dp(108))
            summary.setVisibility(if (compact) View.GONE else View.VISIBLE)
            // Compact rows split the height minus dp(6) in two, kept between dp(36) and dp(48). If
            // dp(n) gave n pixels, a height of 90 yields 42 and a height of 60 yields 36.
            val h = if (compact) {
                ((size - activity.dp(6)) / 2).coerceIn(activity.dp(36), activity.dp(48))
            } else {
                activity.dp(48)
            }
            var idx = 1
            while (idx < 3) {
                // Every child of both rows must be a TextView, or this cast throws.
                val row = getChildAt(idx) as LinearLayout
                row.getLayoutParams().height = h
                var j = 0
                val childCount = row.getChildCount()
                while (j < childCount) {
                    val value = row.getChildAt(j) as TextView
                    value.setMinimumHeight(h)
                    // Both minimums are set because TextView keeps its own minimum height besides
                    // the View one.
                    value.setMinHeight(h)
                    value.getLayoutParams().height = h
                    if (value is EditText) {
                        value.setTextSize(if (compact) 14f else 16f)
                        val vertical = if (compact) {
                            0
                        } else {
                            activity.dp(4)
                        }
                        value.setPadding(
                            activity.dp(12), vertical,
                            activity.dp(12), vertical
                        )
                    }
                    j++
                }
                idx++
            }
        }
        // This runs after the params change, so the current pass already uses the new heights.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
