/*
 * Builds intents for Android system settings screens (app details, battery optimization,
 * notifications and a Samsung-only list) and offers them as buttons in a dialog under a short
 * status text. show puts the status from status on top and lays the actions out two per row, and
 * every button goes through open. open tries the target intent, then a fallback, then a toast with
 * manual directions, and does nothing when AppAssist.blockExternalAction() is true. The Samsung
 * button appears only when samsung() matches, and the diagnostics button only when a Runnable is
 * passed.
 */
package app.most.phone

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.jvm.JvmStatic

object BackgroundSettings {
    /**
     * Lowercases with Locale.ROOT so the comparison does not depend on the device's locale.
     */
    @JvmStatic fun samsung(): Boolean = Build.MANUFACTURER.lowercase(Locale.ROOT) == "samsung"

    /** Открыть системные настройки именно приложения H2·VPN. */
    @JvmStatic fun appSettings(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    /** Если оптимизация батареи уже снята, открываем настройки приложения, иначе — системный запрос. */
    @JvmStatic fun batteryRequest(context: Context): Intent {
        // With no PowerManager the safe call yields null, and == true turns that into false, so
        // the system request is returned.
        val excluded = context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true
        return if (excluded) appSettings(context)
        else Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
    }

    /**
     * Aimed at a fixed package; where that package or action does not exist, startActivity throws
     * ActivityNotFoundException and open falls back.
     */
    @JvmStatic fun samsungExceptions(): Intent = Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
        .setPackage("com.samsung.android.lool")
        .putExtra("activity_type", 2)

    @JvmStatic fun status(context: Context): String {
        val power = context.getSystemService(PowerManager::class.java)
        val activity = context.getSystemService(ActivityManager::class.java)
        val manager = context.getSystemService(NotificationManager::class.java)
        // The first line is always present and up to two more may follow, so the text has at most
        // three lines, matching maxLines in show. Example: excluded from optimization but with
        // notifications off gives two lines.
        var text = if (power?.isIgnoringBatteryOptimizations(context.packageName) == true) "Android: без оптимизации." else "Android: оптимизация включена."
        // isBackgroundRestricted exists only from API 28 (P), so older devices skip this line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity?.isBackgroundRestricted == true) text += "\nФоновая работа ограничена."
        if (manager?.areNotificationsEnabled() == false) text += "\nУведомления выключены."
        return text
    }

    /**
     * Returns true only when the target itself started; a blocked call, a started fallback and the
     * toast case all return false.
     */
    @JvmStatic fun open(activity: Activity, target: Intent, fallback: Intent): Boolean {
        // Support's control session cannot send the user to another app.
        if (AppAssist.blockExternalAction()) return false
        // ActivityNotFoundException and SecurityException from the target are handled the same
        // way: fallback first, toast if that also fails.
        return try {
            activity.startActivity(target); true
        } catch (_: android.content.ActivityNotFoundException) {
            try { activity.startActivity(fallback) }
            catch (_: android.content.ActivityNotFoundException) {
                Toast.makeText(activity, "Откройте настройки телефона → Приложения → H2·VPN → Батарея", Toast.LENGTH_LONG).show()
            }
            catch (_: SecurityException) {
                Toast.makeText(activity, "Откройте настройки телефона → Приложения → H2·VPN → Батарея", Toast.LENGTH_LONG).show()
            }
            false
        } catch (_: SecurityException) {
            try { activity.startActivity(fallback) }
            catch (_: android.content.ActivityNotFoundException) {
                Toast.makeText(activity, "Откройте настройки телефона → Приложения → H2·VPN → Батарея", Toast.LENGTH_LONG).show()
            }
            catch (_: SecurityException) {
                Toast.makeText(activity, "Откройте настройки телефона → Приложения → H2·VPN → Батарея", Toast.LENGTH_LONG).show()
            }
            false
        }
    }

    @JvmStatic fun show(activity: Activity, diagnostics: Runnable?) {
        val dp = activity.resources.displayMetrics.density
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(activity).apply { text = status(activity); textSize = 13f; maxLines = 3; setPadding(0, 0, 0, (6 * dp).toInt()) })

        // The view is attached only after all rows are built, just before show.
        val dialog = PageScreen.Builder(activity).setTitle("Настройки Android").create()
        val actions = mutableListOf<Pair<String, () -> Unit>>(
            "Разрешить фон" to {
                open(activity, batteryRequest(activity), Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            },
            "Батарея" to { open(activity, appSettings(activity), Intent(Settings.ACTION_SETTINGS)) },
            "Уведомления" to {
                val notifications = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                open(activity, notifications, appSettings(activity))
            }
        )
        if (samsung()) actions += "Сон Samsung" to {
            // Since open also returns false after the fallback opened, this extra hint appears
            // then too.
            if (!open(activity, samsungExceptions(), appSettings(activity))) {
                Toast.makeText(activity, "Батарея → Ограничения → Никогда не спящие", Toast.LENGTH_LONG).show()
            }
        }
        if (diagnostics != null) actions += "Диагностика" to { diagnostics.run() }

        // Two buttons per row; an odd count leaves one button alone in the last row, where weight
        // 1 makes it span the whole width. Example: three actions give rows of two and one.
        for (chunk in actions.chunked(2)) {
            val row = LinearLayout(activity).apply { isBaselineAligned = false }
            root.addView(row)
            for ((label, action) in chunk) {
                val button = Button(activity).apply {
                    text = label
                    H2Style.button(this)
                    isAllCaps = false
                    maxLines = 2
                    setPadding((4 * dp).toInt(), 0, (4 * dp).toInt(), 0)
                    // Text shrinks in 1 sp steps from 13 down to 10 sp so two-line labels fit the
                    // fixed 48 dp height.
                    setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP)
                    onAction { action() }
                }
                // Zero width with weight 1 splits the row equally among its buttons.
                row.addView(button, LinearLayout.LayoutParams(0, (48 * dp).toInt(), 1f))
            }
        }
        dialog.setView(root)
        dialog.show()
    }
}
