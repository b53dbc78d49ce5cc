/*
 * A NestedScrollView whose first child is a LinearLayout holding blocks above the content panel
 * plus an optional tail view. Each measure pass sums the visible blocks above the panel, subtracts
 * what is already scrolled off, gives the panel the rest of the viewport (at least 80 px) and the
 * tail the hidden part, then measures again. Every vertical scroll requests layout, so this
 * repeats as the page moves. keepSectionVisible pins the page at the panel top until a touch down
 * or an upward nested drag clears it.
 */
package app.most.phone

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import kotlin.math.max
import kotlin.math.min

/** Скролл кабинета: раздел `content` растягивается до видимой высоты под верхними блоками. */
class CabinetScroll(context: Context) : NestedScrollView(context) {
    var content: FrameLayout? = null
    var tail: View? = null
    var keepSectionVisible = false

    init {
        isFillViewport = true
        clipToPadding = true
        tag = "cabinet-scroll"
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val panel = content ?: return
        val child = getChildAt(0) as? LinearLayout ?: return
        var topContent = child.paddingTop
        // If content is not in that LinearLayout, indexOfChild gives -1 and no blocks are counted.
        val panelIndex = child.indexOfChild(panel)
        for (index in 0 until panelIndex) {
            val view = child.getChildAt(index)
            if (view.visibility == GONE) continue
            val params = view.layoutParams as LinearLayout.LayoutParams
            topContent += view.measuredHeight + params.topMargin + params.bottomMargin
        }
        // Example: blocks above total 300 px, scrollY 100, height 1000: shortfall 200, panel 800,
        // tail 200. The child is then 1300 tall, so the page can still scroll to 300 and bring the
        // panel to the top.
        val shortfall = maxOf(0, topContent - scrollY)
        val available = max(80, MeasureSpec.getSize(heightMeasureSpec) - shortfall)
        panel.layoutParams.height = available
        (tail?.layoutParams)?.height = shortfall
        // Marks the views so the second super.onMeasure measures them again with the new heights.
        panel.forceLayout()
        tail?.forceLayout()
        child.forceLayout()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (t != oldt) requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (keepSectionVisible && scrollY < (content?.top ?: 0)) scrollTo(0, content!!.top)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) keepSectionVisible = false
        return super.onInterceptTouchEvent(ev)
    }

    override fun onNestedPreScroll(
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // Вниз сначала докручиваем страницу до начала раздела; вверх страница
        // прокручивается, только когда вложенный список уже у верха.
        // Остаток дельты передаётся дальше.
        if (dy < 0) keepSectionVisible = false
        val sectionTop = content?.top ?: 0
        val overPull = when {
            // Example: sectionTop 300, scrollY 250, dy 80: the page takes 50 and the nested view
            // gets 30.
            dy > 0 -> min(dy, max(0, sectionTop - scrollY))
            // Capped at -scrollY so the page never scrolls above 0; scrollY 20 and dy -50 give
            // -20.
            !target.canScrollVertically(-1) -> max(dy, -scrollY)
            else -> 0
        }
        if (overPull != 0) {
            scrollBy(0, overPull)
            consumed[1] += overPull
        }
        super.onNestedPreScroll(target, dx, dy - overPull, consumed, type)
    }
}
