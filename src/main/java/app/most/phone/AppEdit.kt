/*
 * Exposes the editable text fields of a view tree to a caller and lets that caller edit the
 * focused one. describe walks the tree depth-first and reports each qualifying field's position as
 * fractions of root. For the focused field it also reports the value, masked for passwords, and
 * the selection. A weak map gives each EditText a stable id and a revision that changes whenever
 * its text changes. apply must receive the id and revision from an earlier describe, so an edit
 * computed against text that has since changed is rejected.
 */
package app.most.phone

import android.graphics.Rect
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Describes visible EditText fields and applies checked edits to the focused one. */
object AppEdit {
    private data class State(val id: String, val value: String, val revision: String)
    /**
     * Weak keys let fields that leave the hierarchy be collected together with their state.
     */
    private val fields = WeakHashMap<EditText, State>()

    private fun id() = UUID.randomUUID().toString().replace("-", "")
    /**
     * Example: the first call gives id A with revision r1, and repeat calls with unchanged text
     * return that same State. Once the text changes, id A is kept and a fresh revision r2 is
     * stored.
     */
    private fun state(field: EditText): State {
        val value = field.text.toString()
        val current = fields[field]
        if (current?.value == value) return current
        return State(current?.id ?: id(), value, id()).also { fields[field] = it }
    }

    /** Describe visible, editable EditText fields under root, at most 24 of them. */
    @JvmStatic
    fun describe(root: View): JSONArray {
        val fields = JSONArray(); val origin = IntArray(2)
        root.getLocationOnScreen(origin); if (root.width <= 0 || root.height <= 0) return fields
        fun visit(view: View) {
            // A hidden view's whole subtree is skipped, and the walk stops adding once 24 fields
            // are collected.
            if (!view.isShown || fields.length() >= 24) return
            // A null keyListener marks a non-editable field. Texts over 4096 chars are skipped,
            // the same cap apply enforces.
            if (view is EditText && view.isEnabled && view.keyListener != null && view.text.length <= 4096) {
                val rectangle = Rect()
                // Clipping to root's screen bounds drops fields lying wholly outside root, and the
                // reported rectangle covers only the part inside.
                if (view.getGlobalVisibleRect(rectangle) && rectangle.intersect(
                        origin[0], origin[1], origin[0] + root.width, origin[1] + root.height,
                )) {
                    val current = state(view)
                    val inputClass = view.inputType and InputType.TYPE_MASK_CLASS
                    val variant = view.inputType and InputType.TYPE_MASK_VARIATION
                    val password = view.transformationMethod is PasswordTransformationMethod ||
                        (inputClass == InputType.TYPE_CLASS_TEXT && variant in listOf(
                            InputType.TYPE_TEXT_VARIATION_PASSWORD,
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                        )) || (inputClass == InputType.TYPE_CLASS_NUMBER &&
                            variant == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                    // Password takes precedence over class, so a number-password field reports
                    // "password", not "number".
                    val kind = when {
                        password -> "password"
                        inputClass == InputType.TYPE_CLASS_NUMBER -> {
                            if (view.inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0) "decimal" else "number"
                        }
                        inputClass == InputType.TYPE_CLASS_PHONE -> "tel"
                        variant == InputType.TYPE_TEXT_VARIATION_URI -> "url"
                        variant == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS -> "email"
                        else -> "text"
                    }
                    // Example: root at screen x 0 and 1080 wide, with a field's visible left edge
                    // at 270, gives x 0.25.
                    val description = JSONObject().put("id", current.id)
                        .put("x", (rectangle.left - origin[0]).toDouble() / root.width)
                        .put("y", (rectangle.top - origin[1]).toDouble() / root.height)
                        .put("w", rectangle.width().toDouble() / root.width)
                        .put("h", rectangle.height().toDouble() / root.height)
                        .put("focused", view.hasFocus()).put("kind", kind)
                        .put("multiline", view.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0)
                    // Only the focused field carries its value. The mask keeps one bullet per
                    // char, so offsets stay valid for apply. A selection of -1 becomes 0.
                    if (view.hasFocus()) description
                        .put("value", if (password) "•".repeat(current.value.length) else current.value)
                        .put("revision", current.revision)
                        .put("selection_start", minOf(view.selectionStart, view.selectionEnd).coerceAtLeast(0))
                        .put("selection_end", maxOf(view.selectionStart, view.selectionEnd).coerceAtLeast(0))
                    fields.put(description)
                }
            }
            // Pre-order: a container is checked before its children, in child index order.
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) visit(view.getChildAt(index))
            }
        }
        visit(root)
        return fields
    }

    /** Replace a range of the focused field's text and set its selection. */
    @JvmStatic
    fun apply(root: View, value: JSONObject) {
        // The focused view must be an EditText; error throws IllegalStateException, and each
        // require below throws IllegalArgumentException.
        val field = root.findFocus() as? EditText ?: error("No app field")
        // Walks up parents to confirm the focused field lies inside root.
        var owner: View? = field
        while (owner !== root && owner != null) owner = owner.parent as? View
        require(owner === root && field.isEnabled && field.keyListener != null)
        val current = state(field)
        // A stale id or revision rejects the edit before any text is touched.
        require(value.getString("field") == current.id && value.getString("revision") == current.revision)
        val start = value.getInt("start"); val end = value.getInt("end")
        val replacement = value.getString("text")
        require(start in 0..current.value.length && end in start..current.value.length)
        // An index may not fall between the two halves of a surrogate pair, such as in the middle
        // of an emoji.
        fun safe(index: Int) = index == 0 || index == current.value.length ||
            !(current.value[index - 1].isHighSurrogate() && current.value[index].isLowSurrogate())
        require(safe(start) && safe(end))
        // Example: length 10, replacing 2..5 with "ab", gives 10 - 3 + 2 = 9.
        val length = current.value.length - (end - start) + replacement.length
        require(length <= 4096)
        val selectionStart = value.getInt("selection_start")
        val selectionEnd = value.getInt("selection_end")
        require(selectionStart in 0..length && selectionStart <= selectionEnd &&
            selectionEnd <= length)
        field.text.replace(start, end, replacement)
        // Clamps to the real length in case the text after replace differs from the computed
        // length.
        field.setSelection(selectionStart.coerceAtMost(field.length()), selectionEnd.coerceAtMost(field.length()))
    }
}
