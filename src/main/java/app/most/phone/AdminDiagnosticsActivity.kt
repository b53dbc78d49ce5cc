/*
 * Fetches diagnostic records for sessions routed through a PC from the account portal and shows
 * them as a paged session list and a per-session detail view. Each navigation step first rebuilds
 * the whole view tree with screen(). It then calls request(), which runs the portal call on one
 * background thread and hands the JSON back on the UI thread. The shared loading flag blocks both
 * navigation and new calls while a request is in flight. Paging works by sending the "next_before"
 * cursor from one response back as "before" in the next listing or detail call.
 */
package app.most.phone

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

class AdminDiagnosticsActivity : Activity() {
    private lateinit var root: LinearLayout
    private lateinit var message: TextView
    /**
     * Only one worker thread exists, so portal calls run strictly one after another and never on
     * the UI thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Read and written only on the UI thread: request() sets it directly and clears it through
     * runOnUiThread.
     */
    private var loading = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        listing()
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The view is returned so callers can keep it and
     * change its text later, as screen() does with message.
     */
    private fun text(parent: LinearLayout, value: String, size: Int) = TextView(this).apply {
        text = value
        setTextColor(Color.rgb(240, 246, 250))
        textSize = size.toFloat()
        setPadding(12, 8, 12, 8)
        parent.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    private fun button(parent: LinearLayout, label: String, action: () -> Unit) =
        Button(this).apply {
            text = label
            isAllCaps = false
            onAction(this) { action() }
            parent.addView(this, LinearLayout.LayoutParams(-1, -2))
        }

    /**
     * Replaces the whole content view, so any earlier list, chart or buttons are discarded. It
     * must run before button() or request(), because both rely on the new root and message.
     */
    private fun screen(title: String) {
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(16, 25, 35))
            setPadding(12, 12, 12, 12)
        }
        setContentView(root)
        text(root, title, 22)
        message = text(root, "Загружаю…", 13)
    }

    private fun request(action: String, data: JSONObject, done: (JSONObject) -> Unit) {
        // A second call made during a load is dropped silently, with no queueing.
        if (loading) return
        loading = true
        // Read on the UI thread before the call so the callback can compare it with the value
        // current when the response arrives.
        val session = TunnelAccount.subscription(this)
        worker.execute {
            try {
                val response = TunnelAccount.portal(this, action, data, session)
                runOnUiThread {
                    // Drop the response if the account changed while it was loading.
                    if (!isFinishing && session == TunnelAccount.subscription(this)) done(response)
                }
            } catch (error: Exception) {
                // If the exception carries no message, the status line is cleared.
                runOnUiThread { if (!isFinishing) message.text = error.message }
            } finally {
                // This is posted after the success or error post, so loading is still true while
                // done() runs. A callback therefore cannot start another request itself; only
                // later button taps can.
                runOnUiThread { loading = false }
            }
        }
    }

    private fun listing(before: JSONObject? = null) {
        // The check comes before screen(), so a tap during a load leaves the current screen
        // intact.
        if (loading) return
        screen("Диагностика · маршруты через ПК")
        button(root, "Обновить") { listing() }
        button(root, "Вернуться в кабинет") { finish() }
        val body = JSONObject()
        // If put throws, the exception is swallowed and the request goes out without a cursor,
        // returning the first page.
        try {
            before?.let { body.put("before", it) }
        } catch (_: JSONException) {
        }
        request("diagnostic-list", body) { value ->
            message.text = "Подробно: 30 дней · итоги: 90 дней\n" +
                    "Обрыв связи сам по себе не доказывает блокировку оператором."
            // When the array is missing or empty, the status text is replaced and no list is
            // built.
            val sessions = value.optJSONArray("sessions")
            if (sessions == null || sessions.length() == 0) {
                message.text = "Записей пока нет. Они поступят из новой APK при использовании ПК."
                return@request
            }
            val list = ListView(this)
            val labels = ArrayList<String>()
            for (i in 0 until sessions.length()) {
                val session = sessions.optJSONObject(i)
                // If "start" is missing, stamp() receives 0 and shows "—".
                val start = session.optJSONObject("start")
                // Falls back to the raw "owner" value when "owner_label" is absent.
                labels += "ЛК ${session.optString("owner_label", session.optString("owner"))} · " +
                    "${stamp(start?.optLong("wall_ms") ?: 0)}\n" +
                    "Обрывы: ${session.optInt("losses")} · ограничения ПК: ${session.optInt("holds")}\n" +
                    "${bytes(session.optLong("up") + session.optLong("down"))} · пик 5: ${speed(session.optDouble("peak_5s_bps"))}"
            }
            // Rows from the stock layout are recoloured so they stay readable on the dark
            // background.
            list.adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
                override fun getView(position: Int, old: View?, parent: ViewGroup): View =
                    (super.getView(position, old, parent) as TextView).apply {
                        setTextColor(Color.WHITE)
                        textSize = 14f
                        setPadding(12, 16, 12, 16)
                    }
            }
            // Height 0 with weight 1 makes the list fill the space left over, so the paging button
            // added after it stays visible.
            root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
            // The cursor object is passed back unchanged as "before" for the next page.
            val nextBefore = value.optJSONObject("next_before")
            if (nextBefore != null) {
                button(root, "Более ранние сессии") { listing(nextBefore) }
            }
            // Labels were built in array order, so the row position indexes the same session
            // object.
            list.setOnItemClickListener { _, _, position, _ ->
                detail(sessions.optJSONObject(position).optString("id"), null)
            }
        }
    }

    /**
     * Here "before" is a numeric cursor for the sample pages; null requests the newest page.
     */
    private fun detail(id: String, before: Long?) {
        if (loading) return
        screen("Сессия через ПК")
        button(root, "К списку сессий") { listing() }
        val body = JSONObject().apply {
            put("session", id)
            before?.let { put("before", it) }
        }
        request("diagnostic-detail", body) { value ->
            val state = value.optJSONObject("state")
            val incident = state?.optJSONObject("last_incident")
            // The status line depends only on whether "last_incident" exists, not on its contents.
            message.text = if (incident == null) {
                "Потеря связи не зафиксирована"
            } else {
                "Зафиксирована потеря связи · причина не подтверждена"
            }
            val scroll = ScrollView(this)
            val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            scroll.addView(content)
            root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            if (state != null) {
                text(
                    content,
                    "Передано приложением: ${bytes(state.optLong("up") + state.optLong("down"))}\n" +
                        "В подключении: ${duration(state.optLong("connected_ms"))}\n" +
                        "Пик за окно 5 замеров: ${speed(state.optDouble("peak_5s_bps"))}\n" +
                        "Пик одного замера: ${speed(state.optDouble("peak_raw_bps"))}\n" +
                        "Пропущено измерений: ${state.optLong("missing_samples")}",
                    14,
                )
            }
            val samples = value.optJSONArray("samples")
            val sampleView = TextView(this).apply {
                setTextColor(Color.WHITE)
                textSize = 14f
                setTextIsSelectable(true)
                setPadding(12, 12, 12, 12)
            }
            // 205 dp is converted to pixels; for example, density 2.0 gives 410 px. The chart
            // callback's value goes through sampleText into the text below.
            if (samples != null && samples.length() > 0) {
                content.addView(
                    DiagnosticChart(this, samples) { sampleView.text = sampleText(it) },
                    LinearLayout.LayoutParams(-1, (205 * resources.displayMetrics.density).roundToInt()),
                )
                // Until the user picks a point, the newest sample is shown.
                sampleView.text = sampleText(samples.optJSONObject(samples.length() - 1))
            } else {
                sampleView.text = "Посекундные записи отсутствуют или срок хранения истёк."
            }
            content.addView(sampleView)
            // isNull is true for both a missing key and JSON null. The cursor is read only when
            // the button is tapped.
            if (!value.isNull("next_before")) {
                button(content, "Более ранние измерения") {
                    detail(id, value.optLong("next_before"))
                }
            }
            val events = value.optJSONArray("host_events")
            val pcReports = value.optJSONArray("pc_reports")
            val relay = value.optJSONArray("relay_samples")
            if (pcReports != null && pcReports.length() > 0) {
                val first = pcReports.optJSONObject(0)
                val last = pcReports.optJSONObject(pcReports.length() - 1)
                // A changed "epoch" means the counters cannot be compared. Otherwise each delta is
                // clamped at zero. For example, up 1,000,000→3,500,000 and down
                // 2,000,000→2,500,000 give 3,000,000, shown as "3.00 МБ".
                val pcTraffic = if (first.optString("epoch") != last.optString("epoch")) {
                    "ПК перезапускался"
                } else {
                    bytes(
                        max(0L, last.optLong("up") - first.optLong("up")) +
                            max(0L, last.optLong("down") - first.optLong("down")),
                    )
                }
                text(
                    content,
                    "Независимые показания ПК: ${pcReports.length()} отчётов\n" +
                        "Последний: ${stamp(last.optLong("at") * 1000)}\n" +
                        "За показанный интервал: $pcTraffic",
                    13,
                )
            }
            if (relay != null && relay.length() > 0) {
                // Traffic and error counts are summed over every relay sample in the response.
                var bytesTotal = 0L
                var errors = 0L
                for (i in 0 until relay.length()) {
                    val sample = relay.optJSONObject(i)
                    bytesTotal += sample.optLong("up") + sample.optLong("down")
                    errors += sample.optLong("errors")
                }
                text(
                    content,
                    "Наблюдения резервного сервера за последние 10 минут сессии: ${bytes(bytesTotal)} · ошибок $errors. " +
                        "Прямой трафик ПК сюда не входит.",
                    13,
                )
            }
            if (events != null && events.length() > 0) {
                val builder = StringBuilder("Наблюдения сервера о ПК:")
                for (i in 0 until events.length()) {
                    val event = events.optJSONObject(i)
                    builder.append("\n")
                        .append(stamp(event.optLong("at") * 1000))
                        .append(" · ")
                        .append(if (event.optString("event") == "online") "ПК онлайн" else "ПК недоступен")
                }
                text(content, builder.toString(), 13)
            }
            text(
                content,
                "Показания телефона включают служебный трафик H2·VPN. Отсутствие записи означает отсутствие данных, а не нулевую скорость. Координаты требуют оценки указанной точности GPS.",
                12,
            )
        }
    }

    /**
     * Builds the multi-line text for one sample, used both for the initial view and for the chart
     * callback.
     */
    private fun sampleText(sample: JSONObject): String {
        val geo = sample.optJSONObject("geo")
        val coordinates = if (geo == null) {
            "\nКоординаты: нет свежего измерения"
        } else {
            String.format(
                Locale.ROOT,
                "\nКоординаты: %.6f, %.6f\nТочность: ±%.1f м · возраст %.1f с",
                geo.optDouble("lat"),
                geo.optDouble("lon"),
                geo.optDouble("accuracy_m"),
                geo.optLong("age_ms") / 1000.0,
            )
        }
        return "Время телефона: ${stamp(sample.optLong("wall_ms"))}\n" +
            "От старта проверки: ${duration(sample.optLong("elapsed_ms"))}\n" +
            "Сеть: ${sample.optString("network")} · оператор ${sample.optString("operator", "—")}\n" +
            "Сеть проверена Android: ${if (sample.optBoolean("validated")) "да" else "нет"}\n" +
            "Состояние: ${sample.optString("phase")} · ${sample.optString("policy")}\n" +
            "Скорость, окно 5: ${if (sample.isNull("normalized_5s_bps")) "нет данных" else speed(sample.optDouble("normalized_5s_bps"))}\n" +
            "Ошибка: ${sample.optString("error")} · смен ячейки: ${sample.optInt("cell_changes")}$coordinates"
    }

    /**
     * Uses decimal megabits, so 12,345,678 bps becomes "12.35 Мбит/с".
     */
    private fun speed(bps: Double) = String.format(Locale.ROOT, "%.2f Мбит/с", bps / 1_000_000)
    /**
     * Uses decimal megabytes (10^6), not 2^20.
     */
    private fun bytes(value: Long) = String.format(Locale.ROOT, "%.2f МБ", value / 1_000_000.0)
    /**
     * Hours are not wrapped at 24. For example, 3,725,000 ms is 3725 s, which becomes "1:02:05".
     */
    private fun duration(millis: Long) = String.format(
        Locale.ROOT,
        "%d:%02d:%02d",
        millis / 1000 / 3600,
        millis / 1000 / 60 % 60,
        millis / 1000 % 60,
    )

    /**
     * Zero or negative values, which is what missing fields read as, are shown as "—". Dates are
     * formatted in the device's default locale and time zone.
     */
    private fun stamp(millis: Long) = if (millis > 0) {
        SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()).format(Date(millis))
    } else {
        "—"
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running call and drops queued ones. Any posts that still arrive
        // check isFinishing before touching views.
        worker.shutdownNow()
        super.onDestroy()
    }
}
