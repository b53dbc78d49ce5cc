/*
 * Lays out a two-child row where the first child gets the width minus a fixed 58dp and the second
 * is stretched to the first child's measured height; 360dp of width gives the first child 302dp.
 */
package app.most.phone

import android.widget.LinearLayout

internal class ComposeRow constructor(private val activity: MainActivity) :
    LinearLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first child takes the width left beside the second, which then matches its height
        if (childCount == 2) {
            // 58dp is kept for the second child; coerceAtLeast(0) stops a narrow parent producing
            // a negative size.
            getChildAt(0).measure(
                MeasureSpec.makeMeasureSpec(
                    (MeasureSpec.getSize(widthMeasureSpec) - activity.dp(
                        58
                    )).coerceAtLeast(0), MeasureSpec.EXACTLY
                ), heightMeasureSpec
            )
            // Set before super.onMeasure so the second child is measured at this height in the
            // same pass.
            getChildAt(1).getLayoutParams().height = getChildAt(0).getMeasuredHeight()
        }
        // With any child count other than two this measures as a plain LinearLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
