/*
 * Reports the app's pages and on-screen tappable elements as JSON, and drives scrolling and page
 * changes from fractional screen points or page ids. describe lists fixed pages plus device
 * entries from the host activity. It then walks the view tree for enabled clickable views whose
 * tag, content description or text maps to a page id, recording their bounds as fractions of the
 * root size. scroll finds the deepest shown view under a point and climbs to the nearest scroll
 * container. open checks the id against the same page list before passing it to the host activity.
 */
package app.most.phone

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import org.json.JSONArray
import org.json.JSONObject

object AppViews {
    private val pages = listOf(
        "connection" to "Подключение",
        "cabinet" to "Личный кабинет",
        "support" to "Поддержка",
        "settings" to "Настройки",
        "subscriptions" to "Подписки",
        "subscription-add" to "Добавить подписку",
        "servers" to "Серверы",
        "apps" to "Прокси по приложениям",
        "youtube" to "YouTube и RuTube",
        "sites" to "Сайты в обход VPN",
        "site-add" to "Добавить сайт",
        "devices" to "Устройства",
        "tariff" to "Тариф",
        "link" to "VPN-ссылка",
        "invite" to "Пригласить",
        "recovery" to "Восстановление",
        "limit" to "Лимит устройств",
        "payment" to "Пополнение",
        "platform-settings" to "Настройки Android",
        "about" to "О приложении",
        "diagnostics" to "Диагностика",
        "restore" to "Восстановить кабинет",
        "cabinet-create" to "Создать кабинет",
        "link-replace" to "Смена VPN-ссылки"
    )

    /**
     * Tag lookup is tried first, then content description, then visible text, so a tagged view
     * keeps its page id whatever its label says.
     */
    private val tags = mapOf(
        "subscriptions" to "subscriptions",
        "choose-route" to "servers",
        "app-routing-open" to "apps",
        "youtube-open" to "youtube",
        "settings-create-h2" to "cabinet-create",
        "settings-recover-h2" to "restore",
        "access-settings" to "limit"
    )

    // Visible title or description -> page id
    private val titles = pages.associate { it.second to it.first } + mapOf(
        "Настройки" to "settings",
        "Назад" to "back",
        "‹" to "back",
        "Настройки Android" to "platform-settings",
        "Диагностика подключения" to "diagnostics",
        "Пополнить" to "payment")

    @JvmStatic fun describe(activity: Activity, root: View): JSONObject {
        val pages = JSONArray()
        AppViews.pages.forEach { (id, title) -> pages.put(JSONObject().put("id", id).put("title", title)) }
        val devices = (activity as? MainActivity)?.assistViewDevices() ?: JSONArray()
        // At most 64 devices are examined; an entry needs a 32-character lowercase hex id and a
        // state other than deleted, and its name is cut to 50 characters.
        for (index in 0 until minOf(64, devices.length())) {
            val device = devices.getJSONObject(index)
            val targetId = device.optString("id")
            if (targetId.matches(Regex("[a-f0-9]{32}")) && device.optString("state") != "deleted")
                pages.put(JSONObject().put("id", "device").put("target", device.getString("id"))
                    .put("title", "Устройство · " + device.optString("name").take(50)))
        }
        val links = JSONArray()
        val origin = IntArray(2); root.getLocationOnScreen(origin)
        val rootWidth = root.width; val rootHeight = root.height
        fun visit(view: View) {
            // A hidden view skips its whole subtree, and once 64 links exist every further visit
            // returns at once.
            if (!view.isShown || links.length() >= 64) return
            val tag = view.tag?.toString()
            val screen = tags[tag] ?: titles[view.contentDescription?.toString()]
                ?: titles[(view as? TextView)?.text?.toString()]
            if (view.isClickable && view.isEnabled && screen != null) {
                val rect = Rect()
                // The visible rect is clipped to the root's screen bounds before scaling, and a
                // view with no overlap adds no link. Example: root at (0,100) sized 1000x2000 and
                // a clipped rect left 250, top 600, width 500 give x 0.25, y 0.25, w 0.5.
                if (view.getGlobalVisibleRect(rect) && rect.intersect(origin[0], origin[1],
                        origin[0] + rootWidth, origin[1] + rootHeight))
                    links.put(JSONObject().put("screen", screen)
                        .put("x", (rect.left - origin[0]).toDouble() / rootWidth)
                        .put("y", (rect.top - origin[1]).toDouble() / rootHeight)
                        .put("w", rect.width().toDouble() / rootWidth)
                        .put("h", rect.height().toDouble() / rootHeight))
            }
            if (view is ViewGroup) for (index in 0 until view.childCount) visit(view.getChildAt(index))
        }
        // A zero-size root would make every fraction divide by zero, so the walk is skipped and
        // links stays empty.
        if (rootWidth > 0 && rootHeight > 0) visit(root)
        return JSONObject().put("pages", pages).put("links", links)
    }

    @JvmStatic fun scroll(root: View, x: Double, y: Double, dy: Int) {
        // Coordinates are fractions of the root; dy is in pixels and limited to 1200 either way,
        // and anything outside throws IllegalArgumentException.
        require(x in 0.0..1.0 && y in 0.0..1.0 && dy in -1200..1200)
        val origin = IntArray(2); root.getLocationOnScreen(origin)
        // Example: x 0.5 on a 1080-pixel-wide root whose left edge is at screen x 0 tests screen x
        // 540.
        var target: View? = hit(origin[0] + (x * root.width).toInt(),
            origin[1] + (y * root.height).toInt(), root)
        while (target != null) {
            // The first matching container from the hit view upward takes the whole scroll; a
            // horizontal scroller uses dy as its horizontal offset.
            when (target) {
                is ScrollView -> { target.scrollBy(0, dy); return }
                is NestedScrollView -> { target.scrollBy(0, dy); return }
                is AbsListView -> { target.scrollListBy(dy); return }
                is HorizontalScrollView -> { target.scrollBy(dy, 0); return }
            }
            // The climb stops at root, so only containers inside it can scroll; if none is found
            // an IllegalStateException is thrown.
            if (target === root) break
            target = target.parent as? View
        }
        error("No application scroll container")
    }

    private fun hit(x: Int, y: Int, view: View): View? {
        if (!view.isShown) return null
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return null
        // Children are tested last to first so the one drawn on top wins; the group itself is
        // returned when no child holds the point.
        if (view is ViewGroup) for (index in view.childCount - 1 downTo 0)
            hit(x, y, view.getChildAt(index))?.let { return it }
        return view
    }

    @JvmStatic fun open(activity: Activity, screen: String, target: String) {
        // Besides the listed ids only "back" and "device" pass; target is forwarded unchecked, and
        // a host other than MainActivity throws.
        require(screen == "back" || screen == "device" || pages.any { it.first == screen })
        ((activity as? MainActivity) ?: error("No application page host"))
            .assistOpenView(screen, target)
    }
}
