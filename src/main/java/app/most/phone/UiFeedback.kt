/*
 * Drops repeated taps on a view: while one action is queued, further taps are ignored. The view
 * shows as pressed until after the next animation frame, and the action runs then only if the view
 * is still attached. The onAction helpers send click listeners through this path.
 */
package app.most.phone

import android.view.View
import java.util.WeakHashMap

/** Shows a complete activation instead of accepting a second action during UI movement. */
object UiFeedback {
    private val pending = WeakHashMap<View, Boolean>()

    fun run(view: View, action: () -> Unit) {
        // put returns the previous value, so true means this view already has an action pending.
        if (pending.put(view, true) == true) return
        view.isPressed = true
        view.invalidate()
        if (!view.isAttachedToWindow) {
            pending.remove(view)
            view.isPressed = false
            action()
            return
        }
        view.postOnAnimation {
            view.post {
                pending.remove(view)
                view.isPressed = false
                if (view.isAttachedToWindow) action()
            }
        }
    }
}

fun View.onAction(listener: View.OnClickListener) = setOnClickListener { view ->
    UiFeedback.run(view) { listener.onClick(view) }
}

@JvmName("onActionOf")
fun onAction(view: View, listener: View.OnClickListener) = view.onAction(listener)
