/*
 * Stores a per-app VPN routing choice in the "app-routing" shared preferences and applies it to a
 * VpnService.Builder. A Config keeps the mode and separate included and excluded package sets, so
 * switching modes keeps both lists. Draft values live under "draft-" keys and fall back to the
 * saved values. save validates first, then writes both the draft and the saved keys in one commit.
 * apply reads the saved config when the tunnel is built, and applications builds the pick list by
 * grouping internet-using packages by uid.
 */
package app.most.phone

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import java.io.IOException
import java.text.Collator
import java.util.Locale

object AppRouting {
    /**
     * As apply uses them, ALL routes every app but this one, ONLY allows just the included
     * packages, and EXCEPT also disallows the excluded ones.
     */
    enum class Mode { ALL, ONLY, EXCEPT }

    data class Config(
        val mode: Mode = Mode.ALL,
        val included: Set<String> = emptySet(),
        val excluded: Set<String> = emptySet(),
    ) {
        /**
         * In ALL mode this returns the excluded set, but summary and cardSummary return before
         * they use it.
         */
        fun selected(): Set<String> = if (mode == Mode.ONLY) included else excluded

        fun title(): String = when (mode) {
            Mode.ALL -> "Все через VPN"
            Mode.ONLY -> "Выбранные через VPN"
            Mode.EXCEPT -> "Все через VPN, кроме выбранных"
        }

        fun summary(context: Context): String {
            if (mode == Mode.ALL) return "выбрано ВСЕ через VPN"
            val count = selectedCount(context)
            return if (mode == Mode.ONLY) "выбрано $count через VPN" else "выбрано $count в обход VPN"
        }

        fun cardSummary(context: Context): String {
            if (mode == Mode.ALL) return ""
            val count = selectedCount(context)
            val word = when {
                // Russian plural choice, where 11 to 14 are checked before the last digit: 11
                // gives "приложений", 21 gives "приложение", 23 gives "приложения" and 25 gives
                // "приложений".
                count % 100 in 11..14 -> "приложений"
                count % 10 == 1 -> "приложение"
                count % 10 in 2..4 -> "приложения"
                else -> "приложений"
            }
            return "Выбрано $count $word" + if (mode == Mode.EXCEPT) " в ОБХОД VPN" else ""
        }

        /**
         * Counts distinct uids, not names, so two selected packages that share one uid count as 1.
         * installed has already dropped uninstalled names and this app's uid.
         */
        fun selectedCount(context: Context): Int =
            installed(context, selected())
                .mapNotNull {
                    // A package removed between installed and this lookup gives null and is not
                    // counted.
                    try {
                        context.packageManager.getApplicationInfo(it, 0).uid
                    } catch (_: PackageManager.NameNotFoundException) {
                        null
                    }
                }
                .distinct()
                .size
    }

    data class App(
        val label: String,
        val packages: Set<String>,
        val info: ApplicationInfo,
        val system: Boolean,
    )

    /**
     * Subclasses IOException, so callers that handle storage failures also catch a bad selection.
     */
    class InvalidSelection(message: String) : IOException(message)

    @JvmStatic
    fun load(context: Context): Config {
        val prefs = context.getSharedPreferences("app-routing", Context.MODE_PRIVATE)
        /**
         * The suggested defaults are used only while "mode" has never been written. After any
         * save, a missing included set falls back to empty, and excluded always does.
         */
        val fallback =
            if (prefs.contains("mode")) Config()
            else defaults(context)
        /**
         * An unknown stored mode name gives ALL instead of throwing.
         */
        val mode = runCatching {
            Mode.valueOf(prefs.getString("mode", fallback.mode.name)!!)
        }.getOrDefault(Mode.ALL)
        val included = prefs.getStringSet("included", fallback.included)!!.toSet()
        val excluded = prefs.getStringSet("excluded", emptySet())!!.toSet()
        return Config(mode, included, excluded)
    }

    private fun defaults(context: Context): Config {
        val candidates = setOf(
            "com.openai.chatgpt",
            "ru.rutube.app",
            "ru.rutube.app.tv",
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "com.google.android.youtube",
            "com.google.android.youtube.tv",
        )
        // A candidate is kept only if it is installed, enabled, does not share this app's uid and
        // requests INTERNET. If none qualify, the default is ALL.
        val installed = candidates.filter {
            try {
                val info = context.packageManager.getPackageInfo(it, PackageManager.GET_PERMISSIONS)
                info.applicationInfo?.enabled == true &&
                    info.applicationInfo?.uid != context.applicationInfo.uid &&
                    info.requestedPermissions?.contains(Manifest.permission.INTERNET) == true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }.toSet()
        return if (installed.isEmpty()) Config() else Config(Mode.ONLY, installed)
    }

    @JvmStatic
    fun loadDraft(context: Context): Config {
        val prefs = context.getSharedPreferences("app-routing", Context.MODE_PRIVATE)
        // Each draft key falls back to the saved value on its own. A missing or unknown
        // "draft-mode" gives the saved mode, even when the draft sets exist.
        val saved = load(context)
        val mode = runCatching {
            Mode.valueOf(prefs.getString("draft-mode", saved.mode.name)!!)
        }.getOrDefault(saved.mode)
        return Config(
            mode,
            prefs.getStringSet("draft-included", saved.included)!!.toSet(),
            prefs.getStringSet("draft-excluded", saved.excluded)!!.toSet(),
        )
    }

    /**
     * Returns the editor so save can chain the saved keys onto the same commit.
     */
    private fun draft(editor: SharedPreferences.Editor, config: Config): SharedPreferences.Editor =
        editor
            .putString("draft-mode", config.mode.name)
            .putStringSet("draft-included", config.included.toSet())
            .putStringSet("draft-excluded", config.excluded.toSet())

    @JvmStatic
    @Throws(IOException::class)
    fun saveDraft(context: Context, config: Config) {
        val editor = context.getSharedPreferences("app-routing", Context.MODE_PRIVATE).edit()
        // commit writes synchronously and returns false on failure, which is raised as
        // IOException.
        if (!draft(editor, config).commit()) throw IOException("Не удалось запомнить выбор")
    }

    /**
     * Sorting gives a fixed order, and apply adds packages in that order. Names that are not
     * installed, and this app or any package sharing its uid, are dropped.
     */
    private fun installed(context: Context, names: Set<String>): List<String> =
        names.sorted().filter {
            try {
                val info = context.packageManager.getApplicationInfo(it, 0)
                it != context.packageName && info.uid != context.applicationInfo.uid
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }

    @JvmStatic
    @Throws(InvalidSelection::class)
    fun validate(context: Context, config: Config) {
        // Only ONLY mode is rejected, and only when nothing it names is installed. ALL and EXCEPT
        // always pass.
        if (config.mode == Mode.ONLY && installed(context, config.included).isEmpty())
            throw InvalidSelection("Выберите хотя бы одно установленное приложение")
    }

    @JvmStatic
    fun save(context: Context, config: Config) {
        // Validation comes before any write, so a rejected selection leaves both the draft and the
        // saved keys unchanged.
        validate(context, config)
        val editor = context.getSharedPreferences("app-routing", Context.MODE_PRIVATE).edit()
        val saved = draft(editor, config)
            .putString("mode", config.mode.name)
            .putStringSet("included", config.included.toSet())
            .putStringSet("excluded", config.excluded.toSet())
            .commit()
        if (!saved) throw IOException("Не удалось сохранить выбор")
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class, InvalidSelection::class)
    fun apply(context: Context, builder: VpnService.Builder) {
        val config = load(context)
        // The builder is given either allowed or disallowed apps, never both, as
        // VpnService.Builder does not accept a mix of the two.
        if (config.mode == Mode.ONLY) {
            var applied = 0
            for (name in installed(context, config.included)) {
                try {
                    // A package removed since installed checked it throws and is skipped. Only
                    // successful additions are counted.
                    builder.addAllowedApplication(name)
                    applied++
                } catch (_: PackageManager.NameNotFoundException) {
                }
            }
            // A builder with no allowed applications routes every app, so an all-failed ONLY list
            // throws instead.
            if (applied == 0) throw InvalidSelection("Выбранные приложения удалены. Измените выбор на странице «Связь».")
        } else {
            // This app is always kept out of the tunnel in ALL and EXCEPT modes.
            builder.addDisallowedApplication(context.packageName)
            if (config.mode == Mode.EXCEPT) for (name in installed(context, config.excluded)) {
                try {
                    builder.addDisallowedApplication(name)
                } catch (_: PackageManager.NameNotFoundException) {
                }
            }
        }
    }

    @JvmStatic
    fun applications(context: Context): List<App> {
        val manager = context.packageManager
        // Packages that have a launcher activity are collected so that system apps the user can
        // open are not marked as system.
        val launcherPackages =
            manager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                0,
            ).map { it.activityInfo.packageName }.toSet()
        // A package is listed only if it is enabled, requests INTERNET and is neither this app nor
        // shares its uid.
        return manager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter {
                val app = it.applicationInfo
                app != null &&
                    app.enabled &&
                    app.uid != context.applicationInfo.uid &&
                    it.packageName != context.packageName &&
                    it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true
            }
            // packages sharing a uid are routed together, so they form one entry
            .groupBy { it.applicationInfo!!.uid }
            .values
            .map { packages ->
                App(
                    label = packages
                        .map { it.applicationInfo!!.loadLabel(manager).toString() }
                        .distinct()
                        .sortedWith(Collator.getInstance(Locale("ru")))
                        .joinToString(" / "),
                    packages = packages.map { it.packageName }.toSet(),
                    info = packages.first().applicationInfo!!,
                    // system only if every package is a system one without a launcher entry
                    system = packages.all {
                        val app = it.applicationInfo!!
                        // The infix and binds tighter than !=, so this tests whether the
                        // FLAG_SYSTEM bit is set.
                        app.flags and ApplicationInfo.FLAG_SYSTEM != 0 && it.packageName !in launcherPackages
                    },
                )
            }
            .sortedWith { left, right ->
                Collator.getInstance(Locale("ru")).compare(left.label, right.label)
            }
    }
}
