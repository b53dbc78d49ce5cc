/*
 * Stores the user's direct-routing domains as a string set in private shared preferences. `load`
 * drops video hosts on every read. `replace` validates new input through `DirectDomains.domain`,
 * swaps out the previous entry and commits synchronously.
 */
package app.most.phone

import android.content.Context

import java.io.IOException

object DirectSiteStore {
    @JvmStatic
    fun load(context: Context): Set<String> =
        context.getSharedPreferences("direct-sites", Context.MODE_PRIVATE).getStringSet("domains", emptySet())!!
            .filterNot(DirectDomains::protectedVideo).toSet()

    @JvmStatic
    fun replace(context: Context, previous: String?, input: String?): Boolean {
        val current = load(context)
        val updated = current.toMutableSet()
        // Invalid input throws here, before anything is changed.
        val domain = input?.let(DirectDomains::domain)
        previous?.let(updated::remove)
        // Domains already covered by `BUILTIN` are not stored, since `matches` with an empty extra
        // set checks only the built-in list.
        if (domain != null && !DirectDomains.matches(domain, emptySet())) updated.add(domain)
        // The 256 cap is checked after the swap, so replacing an entry at the cap still passes.
        require(updated.size <= 256) { "Не более 256 сайтов" }
        // Unchanged contents return false without writing.
        if (current == updated) return false
        // `commit` writes synchronously; a failed write becomes an `IOException`.
        if (!context.getSharedPreferences("direct-sites", Context.MODE_PRIVATE).edit()
            .putStringSet("domains", updated).commit()) throw IOException("Не удалось сохранить сайт")
        return true
    }
}
