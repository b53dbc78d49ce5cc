@file:JvmName("UiFeedbackKt")

package app.most.phone

import android.view.View

/**
 * Clicks repeated while an action is pending are ignored.
 */
fun View.onAction(listener: View.OnClickListener) = setOnClickListener { view ->
    UiFeedback.run(view) { listener.onClick(view) }
}

@JvmName("onActionOf")
fun onAction(view: View, listener: View.OnClickListener) = view.onAction(listener)
