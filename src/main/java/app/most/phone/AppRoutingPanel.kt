/*
 * A vertical panel lets the user choose how apps are routed through the VPN: all apps, only the
 * selected ones, or every app except the selected ones. Mode buttons and per-app taps build a new
 * AppRouting.Config. remember() stores it as a draft before it replaces the in-memory config.
 * filter() then rebuilds the visible rows from the loaded apps, the search text and the
 * system-apps checkbox, and updateCount() refreshes the counter and the apply button. The host
 * supplies apps through setApps() or reports failure through loadFailed(), reads state back with
 * draft(), and receives the final config through apply.
 */
package app.most.phone

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

/**
 * When saved is not null, it is read with the same keys that draft() writes. The bypass-sites
 * button is added only when openSites is not null.
 */
class AppRoutingPanel @JvmOverloads constructor(
    context: Context,
    saved: Bundle?,
    private val goBack: () -> Unit,
    private val openSites: (() -> Unit)? = null,
    private val apply: (AppRouting.Config) -> Unit,
) : LinearLayout(context) {
    private val bg = H2Style.bg
    private val card = H2Style.card
    private val white = H2Style.white
    private val mint = H2Style.accent
    private val muted = H2Style.muted
    /**
     * Starts from the stored draft and is overridden by the saved Bundle in init, if one is given.
     * Every later change goes through remember().
     */
    private var config = AppRouting.loadDraft(context)
    /**
     * Insertion order is ALL, ONLY, EXCEPT. render() restyles each button, and focusForTv() looks
     * up the button for the current mode.
     */
    private val modes = LinkedHashMap<AppRouting.Mode, Button>()
    private val caption = TextView(context)
    private val search = EditText(context)
    private val searchRow = FrameLayout(context)
    private val clearSearch = ImageButton(context)
    private val systems = CheckBox(context)
    private val count = TextView(context)
    private val loadingLabel = TextView(context)
    private val list = ListView(context)
    private val applyButton = Button(context)
    /**
     * apps is the full list from setApps(). rows is the filtered, sorted subset the adapter shows,
     * and every list position indexes into rows.
     */
    private var apps: List<AppRouting.App> = emptyList()
    private var rows: List<AppRouting.App> = emptyList()
    /**
     * Before setApps() or loadFailed(), both flags are false and the loading label shows.
     * setApps() sets ready and clears failed, and loadFailed() does the reverse.
     */
    private var ready = false
    private var failed = false
    private val adapter = object : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int): AppRouting.App = rows[position]
        override fun getItemId(position: Int): Long = rows[position].info.uid.toLong()
        // In ALL mode, every item reports itself as disabled, so the list ignores clicks on it.
        override fun isEnabled(position: Int): Boolean = config.mode != AppRouting.Mode.ALL
        override fun hasStableIds(): Boolean = true
        override fun getView(position: Int, reused: View?, parent: ViewGroup): View {
            val app = rows[position]
            // A reused row is recognised only as a LinearLayout. The binding below relies on the
            // child order icon (0), label (1), checkbox (2).
            val row = reused as? LinearLayout ?: LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(50)
                setPadding(dp(2), dp(2), dp(2), dp(2))
                addView(ImageView(context), LayoutParams(dp(32), dp(32)))
                addView(
                    TextView(context).apply {
                        textSize = 14f
                        setTextColor(white)
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        setPadding(dp(8), 0, dp(4), 0)
                    },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    CheckBox(context).apply {
                        // The checkbox only displays state. The row performs the toggle, and
                        // accessibility reads the row's contentDescription instead.
                        isClickable = false
                        isFocusable = false
                        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                        buttonTintList = ColorStateList.valueOf(mint)
                    },
                    LayoutParams(dp(42), dp(44)),
                )
            }
            (row.getChildAt(0) as ImageView).setImageDrawable(app.info.loadIcon(context.packageManager))
            (row.getChildAt(1) as TextView).text = app.label
            // An app counts as selected if any of its packages is in the current mode's set. For
            // example, packages [a, b] with selection {b} shows as checked.
            val selected = app.packages.any { config.selected().contains(it) }
            (row.getChildAt(2) as CheckBox).isChecked = selected
            row.isEnabled = config.mode != AppRouting.Mode.ALL
            row.getChildAt(2).isEnabled = row.isEnabled
            // Skips the check animation when a recycled row switches to a different app's state.
            row.getChildAt(2).jumpDrawablesToCurrentState()
            row.contentDescription = app.label + if (selected) ", выбрано" else ", не выбрано"
            // On TV, rows take no clicks or focus themselves. The ListView's item-click and key
            // listeners toggle apps, and blocking descendants keeps focus on the list.
            if (TvMode.enabled(context)) {
                row.setOnClickListener(null)
                row.isClickable = false
                row.isFocusable = false
                row.isFocusableInTouchMode = false
                row.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            } else onAction(row) { toggleApp(app) }
            return row
        }
    }

    init {
        tag = "app-routing-panel"
        orientation = VERTICAL
        openSites?.let { open ->
            addView(Button(context).apply {
                text = "Сайты в обход VPN"
                tag = "bypass-sites"
                style()
                onAction(this) { open() }
            }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { bottomMargin = dp(8) })
        }
        if (saved != null) {
            // A missing key makes !! throw and an unknown name makes valueOf throw. Either way,
            // the draft's mode is kept. The included and excluded sets fall back to the draft
            // separately.
            val savedMode = runCatching { AppRouting.Mode.valueOf(saved.getString("mode")!!) }.getOrDefault(config.mode)
            config = AppRouting.Config(
                savedMode,
                saved.getStringArrayList("included")?.toSet() ?: config.included,
                saved.getStringArrayList("excluded")?.toSet() ?: config.excluded,
            )
        }

        val modeRow = LinearLayout(context).apply { isBaselineAligned = false }
        addView(modeRow, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))
        listOf(AppRouting.Mode.ALL to "Все", AppRouting.Mode.ONLY to "Только", AppRouting.Mode.EXCEPT to "Кроме")
            .forEach { (mode, label) ->
                Button(context).apply {
                    text = label
                    tag = "app-routing-mode-${mode.name}"
                    contentDescription = "$label приложения"
                    // render() runs only if saving the draft succeeded; otherwise the old mode
                    // stays and the caption shows the error.
                    onAction(this) { if (remember(config.copy(mode = mode))) render() }
                    modes[mode] = this
                    modeRow.addView(this, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { setMargins(dp(2), 0, dp(2), 0) })
                }
            }

        caption.textSize = 12f
        caption.setTextColor(muted)
        caption.setPadding(dp(4), dp(5), dp(4), dp(3))
        addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        H2Style.input(search)
        search.apply {
            hint = "Поиск приложений"
            textSize = 14f
            setSingleLine(true)
            setTextColor(white)
            setHintTextColor(muted)
            tag = "app-routing-search"
            // The right padding of 44dp keeps text clear of the 44dp clear button laid over the
            // field's end.
            setPadding(dp(14), 0, dp(44), 0)
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        }
        searchRow.addView(search, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        clearSearch.apply {
            setImageResource(R.drawable.ic_search_clear)
            imageTintList = ColorStateList.valueOf(muted)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(dp(11), dp(11), dp(11), dp(11))
            contentDescription = "Очистить поиск"
            tag = "app-routing-search-clear"
            // Setting empty text fires the TextWatcher below, which refilters the list.
            onAction(this) { search.setText(""); search.requestFocus() }
            searchRow.addView(this, FrameLayout.LayoutParams(dp(44), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))
        }
        addView(searchRow, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))

        val filters = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        systems.apply {
            text = "Системные"
            textSize = 12f
            setTextColor(white)
            buttonTintList = ColorStateList.valueOf(mint)
            // Restored before the change listener is attached, so restoring does not trigger
            // filter() early.
            isChecked = saved?.getBoolean("systems") ?: false
        }
        filters.addView(systems, LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)))
        count.apply { textSize = 12f; setTextColor(muted); gravity = Gravity.END }
        filters.addView(count, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(filters)

        list.adapter = adapter
        list.dividerHeight = dp(1)
        list.tag = "app-routing-list"
        if (TvMode.enabled(context)) {
            list.setItemsCanFocus(false)
            list.selector = H2Style.surface(context, H2Style.selected, 10).apply { setStroke(dp(2), mint) }
            list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                rows.getOrNull(position)?.let(::toggleApp)
            }
            // When the list gains focus with nothing selected, the first row is selected, giving
            // D-pad center a target.
            list.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus && rows.isNotEmpty() && list.selectedItemPosition < 0) list.setSelection(0)
            }
            // Center and Enter are consumed on both down and up, so the ListView's own key
            // handling does not run. The toggle happens only on ACTION_UP, so one press toggles
            // once. With no selected row, the first visible row is used.
            list.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    val selected = list.selectedItemPosition.takeIf { it in rows.indices }
                        ?: list.firstVisiblePosition.takeIf { it in rows.indices }
                    if (event.action == KeyEvent.ACTION_UP) selected?.let { toggleApp(rows[it]) }
                    true
                } else false
            }
        }
        loadingLabel.apply {
            text = "Загрузка данных…"
            textSize = 14f
            setTextColor(muted)
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(12))
        }
        addView(loadingLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Weight 1 with zero height lets the list fill the space left between the filters and the
        // action bar.
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        applyButton.apply {
            text = "Применить"
            style(true)
            H2Style.button(this, true)
            tag = "app-routing-apply"
            onAction(this) {
                // Exceptions from the host callback are shown in red in the caption instead of
                // propagating.
                try { this@AppRoutingPanel.apply(config) } catch (error: Exception) {
                    caption.text = error.message
                    caption.setTextColor(H2Style.red)
                }
            }
        }
        val actions = LinearLayout(context).apply { isBaselineAligned = false }
        actions.addView(ImageButton(context).apply {
            setImageResource(R.drawable.ic_back)
            imageTintList = ColorStateList.valueOf(white)
            background = GradientDrawable().apply {
                setColor(card)
                cornerRadius = dp(12).toFloat()
            }
            setPadding(dp(12), dp(12), dp(12), dp(12))
            contentDescription = "Вернуться"
            tag = "app-routing-back"
            onAction(this) { goBack() }
        }, LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(6) })
        actions.addView(applyButton, LayoutParams(0, dp(48), 1f))
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(4) })

        // Listeners are attached after all views exist. Restoring the search text fires
        // onTextChanged, which runs filter() and resets the selection. render() then refilters
        // once more.
        systems.setOnCheckedChangeListener { _, _ -> filter() }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { filter(); list.setSelection(0) }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        search.setText(saved?.getString("search") ?: "")
        render()
    }

    /**
     * Ignored in ALL mode. If any of the app's packages is selected, all of them are removed;
     * otherwise all are added. For example, packages [a, b] with selection {a} ends with neither.
     * The result goes to included in ONLY mode and to excluded in EXCEPT mode. Only filter() is
     * needed, because the mode and caption are unchanged.
     */
    private fun toggleApp(app: AppRouting.App) {
        if (config.mode == AppRouting.Mode.ALL) return
        val selected = config.selected().toMutableSet()
        if (app.packages.any(selected::contains)) selected.removeAll(app.packages)
        else selected.addAll(app.packages)
        val changed = if (config.mode == AppRouting.Mode.ONLY)
            config.copy(included = selected)
        else config.copy(excluded = selected)
        if (remember(changed)) filter()
    }

    /**
     * Prefers the current mode's button and falls back to the first focusable view in the panel.
     */
    fun focusForTv() {
        TvFocusGuard.prepare(this)
        val focused = modes[config.mode]
        if (focused != null) TvFocusGuard.focusAction(focused)
        else TvFocusGuard.focusFirst(this)
    }

    /**
     * Truncates toward zero. For example, 44dp at density 2.625 is 115.5, which becomes 115px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * The draft is saved before config is assigned. If saving throws, the in-memory config stays
     * as it was, so it cannot drift from the stored draft. The method returns false and shows the
     * error message in red.
     */
    private fun remember(next: AppRouting.Config): Boolean = try {
        AppRouting.saveDraft(context, next)
        config = next
        true
    } catch (error: Exception) {
        caption.text = error.message
        caption.setTextColor(H2Style.red)
        false
    }

    /**
     * isSelected mirrors active, so the selected mode button is also marked selected on the view.
     */
    private fun Button.style(active: Boolean = false) {
        isAllCaps = false
        textSize = 13f
        H2Style.button(this, false, active)
        setPadding(dp(5), dp(2), dp(5), dp(2))
        minHeight = dp(42)
        isSelected = active
    }

    /**
     * Only refilters. Mode buttons and caption are left to the last render().
     */
    fun setApps(value: List<AppRouting.App>) {
        apps = value
        ready = true
        failed = false
        filter()
    }

    /**
     * render() is needed here, not just filter(), because the caption changes to the failure text.
     */
    fun loadFailed() {
        failed = true
        ready = false
        render()
    }

    /**
     * The failure text replaces the mode description only outside ALL mode, since ALL needs no app
     * list. On TV, the whole list is disabled in ALL mode.
     */
    private fun render() {
        modes.forEach { (mode, button) -> button.style(config.mode == mode) }
        caption.setTextColor(muted)
        caption.text = when {
            failed && config.mode != AppRouting.Mode.ALL -> "Не удалось загрузить приложения. Откройте выбор ещё раз."
            config.mode == AppRouting.Mode.ALL -> "Все приложения используют VPN"
            config.mode == AppRouting.Mode.ONLY -> "Выбранные — через VPN, остальные — напрямую"
            else -> "Выбранные — напрямую, остальные — через VPN"
        }
        searchRow.isVisible = true
        systems.isVisible = true
        list.isVisible = true
        if (TvMode.enabled(context)) list.isEnabled = config.mode != AppRouting.Mode.ALL
        filter()
        list.setSelection(0)
    }

    /**
     * A row stays if system apps are shown, if the app is not a system app, or if the app is
     * already selected. This keeps a selected system app visible even when the checkbox is off. An
     * empty query matches everything, because contains("") is true. sortedByDescending on a
     * Boolean puts selected apps first, and the stable sort keeps the loaded order within each
     * group.
     */
    private fun filter() {
        // On TV, remember the focused row so it stays selected after the list is rebuilt.
        val selectedApp = if (TvMode.enabled(context) && list.hasFocus()) rows.getOrNull(list.selectedItemPosition)?.packages else null
        val query = search.text.toString().trim()
        clearSearch.isInvisible = search.text.isEmpty()
        rows = apps.filter { app ->
            (systems.isChecked || !app.system || app.packages.any(config.selected()::contains)) &&
                (app.label.contains(query, ignoreCase = true) ||
                    app.packages.any { it.contains(query, ignoreCase = true) })
        }.sortedByDescending { app -> app.packages.any(config.selected()::contains) }
        adapter.notifyDataSetChanged()
        updateCount()
        // The focused row is found again by comparing package lists, because its position may
        // shift after filtering or re-sorting.
        if (selectedApp != null && list.hasFocus()) {
            rows.indexOfFirst { it.packages == selectedApp }.takeIf { it >= 0 }?.let(list::setSelection)
        }
    }

    /**
     * On TV, the list is focusable only when it is enabled and has rows, so D-pad navigation skips
     * an empty or disabled list.
     */
    private fun updateCount() {
        if (TvMode.enabled(context)) {
            list.isFocusable = list.isEnabled && rows.isNotEmpty()
            list.isFocusableInTouchMode = list.isFocusable
        }
        loadingLabel.isVisible = !ready && !failed
        // Counts selections across all loaded apps, not just the visible rows, so a search does
        // not change the number shown.
        val selected = apps.count { app -> app.packages.any(config.selected()::contains) }
        count.text = when {
            failed -> ""
            !ready -> "Загрузка…"
            rows.isEmpty() -> "Ничего не найдено"
            config.mode == AppRouting.Mode.ALL -> "Приложений: ${rows.size}"
            else -> "Выбрано: $selected"
        }
        // ALL can always be applied. Other modes need the apps to be loaded, and ONLY also needs
        // at least one selection. For example, ONLY with 0 selected is disabled, while EXCEPT with
        // 0 selected is enabled.
        applyButton.isEnabled = config.mode == AppRouting.Mode.ALL || (ready && !(config.mode == AppRouting.Mode.ONLY && selected <= 0))
        applyButton.alpha = if (applyButton.isEnabled) 1f else 0.42f
    }

    /**
     * Writes the same keys that init reads back, including the search text and the system-apps
     * checkbox, which are not part of the stored draft.
     */
    fun draft(): Bundle = Bundle().apply {
        putString("mode", config.mode.name)
        putStringArrayList("included", ArrayList(config.included))
        putStringArrayList("excluded", ArrayList(config.excluded))
        putString("search", search.text.toString())
        putBoolean("systems", systems.isChecked)
    }
}
