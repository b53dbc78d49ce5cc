/*
 * A vertical page for MainActivity that, on each measure pass, reports whether its given height is
 * short so the activity can hide optional rows before the page is measured.
 */
package app.most.phone

import android.widget.LinearLayout

internal class CompactingPage constructor(
    private val activity: MainActivity,
    private val page: Int
) : LinearLayout(activity) {
    /**
     * Runs before super.onMeasure so compact changes apply to this pass: page 0 below 540dp, page
     * 1 below 650dp.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        if (page == 0 && activity.subscriptionsButton != null) {
            activity.compactConnection(MeasureSpec.getSize(heightSpec) < activity.dp(540))
        }
        if (page == 1) {
            activity.compactWallet(MeasureSpec.getSize(heightSpec) < activity.dp(650))
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
