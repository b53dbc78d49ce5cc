/*
 * Comparator that splits routes into favourites and the rest by their "id"; since it ranks only by
 * group, a stable sort keeps each group's own order.
 */
package app.most.phone

import org.json.JSONObject

// Orders favourite routes before the rest
internal class FavoritesFirst constructor(private val favorites: Set<String>) :
    Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int {
        val leftOther = !favorites.contains(left.optString("id"))
        val rightOther = !favorites.contains(right.optString("id"))
        // false sorts before true, so favourites come first; two favourites or two others compare
        // equal.
        return compareValues(leftOther, rightOther)
    }
}
