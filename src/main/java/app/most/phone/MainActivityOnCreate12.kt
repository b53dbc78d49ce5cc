package app.most.phone

import android.widget.LinearLayout

internal class MainActivityOnCreate12 constructor(
    private val activity: MainActivity,
    private val flow: Int
) : LinearLayout(activity) {
    /**
     * Runs before super.onMeasure so compact changes apply to this pass: flow 0 below 540dp, flow
     * 1 below 650dp.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        if (flow == 0 && activity.subscriptionsButton != null) {
            activity.compactConnection(MeasureSpec.getSize(heightSpec) < activity.dp(540))
        }
        if (flow == 1) {
            activity.compactWallet(MeasureSpec.getSize(heightSpec) < activity.dp(650))
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
