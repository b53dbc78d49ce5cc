package app.most.phone

/** Reports whether the given values differ from those passed on the previous call. */
class UiRefreshGate {
    private var previous: List<Any?>? = null

    fun changed(vararg values: Any?): Boolean {
        val next = values.toList()
        // Compares element-wise. The first call always returns true, because previous starts null.
        if (next == previous) {
            return false
        }
        previous = next
        return true
    }
}
