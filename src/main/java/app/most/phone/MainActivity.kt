package app.most.phone

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** The launcher: hosts the app's pages, starting with the connection page. */
class MainActivity : Activity() {
    var subscriptionsButton: View? = null
        private set
    private val handler = Handler(Looper.getMainLooper())
    private val work = Executors.newSingleThreadExecutor()
    private val progress = CheckProgress()
    private lateinit var status: TextView
    private lateinit var progressView: AccessProgressView
    private lateinit var routeButton: Button
    private lateinit var tunnelState: TextView
    private lateinit var switch: ConnectionSwitch
    private lateinit var power: ConnectionButton
    private val stateGate = UiRefreshGate()
    private val refresh = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 500)
        }
    }
    private val devices = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { setBackgroundColor(H2Style.bg) }
        root.addView(connectionPage())
        // The wallet page's content comes with the cabinet.
        root.addView(MainActivityOnCreate12(this, 1).apply { visibility = View.GONE })
        setContentView(root)
        start()
        openImport(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openImport(intent)
    }

    override fun onResume() {
        super.onResume()
        handler.post(refresh)
        ClientControl.attach(this)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        ClientControl.detach(this)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != VPN_CONSENT) return
        if (resultCode == RESULT_OK) startTunnel()
        else tunnelState.text = "Без разрешения Android VPN не включится"
        render()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The topmost page closes first; the activity goes only when no page is open.
        if (!PageScreen.back(this)) @Suppress("DEPRECATION") super.onBackPressed()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        work.shutdownNow()
        super.onDestroy()
    }

    fun dp(value: Int): Int = H2Style.dp(this, value)

    fun compactConnection(compact: Boolean) {
        // A short screen keeps the check's rows only while a check runs.
        progressView.visibility = if (!progress.started || compact && !progress.active) View.GONE else View.VISIBLE
    }

    fun compactWallet(compact: Boolean) = Unit

    fun showTrial24Message(message: String) {
        PageScreen.Builder(this).setTitle("Пробный доступ").setMessage(message)
            .setPositiveButton("Понятно", null).show()
    }

    fun assistViewDevices(): JSONArray = devices

    fun assistOpenView(screen: String, target: String) {
        when (screen) {
            "back" -> PageScreen.back(this)
            "connection" -> PageScreen.closeAll(this)
            "subscriptions" -> openSubscriptions()
            "subscription-add" -> openAddSubscription(target)
            "servers" -> openServers()
        }
    }

    // First start

    private fun start() {
        try {
            TunnelAccount.prepareNativeClient(this)
            Subscriptions.migrate(this)
            ClientRole.migrate(this)
        } catch (error: Exception) {
            status.text = AppText.status(error.message ?: "Сохранённые данные недоступны")
        }
        // Creating the device key can take a while, so it runs before any account request on the
        // same worker.
        background({ HardwareBinding.check(this) }, { }, { status.text = it })
        if (RecoveryControls.fresh(this)) {
            RecoveryControls.choose(this, ::createCabinet) { assistOpenView("restore", "") }
        } else if (!Subscriptions.external(this) && TunnelAccount.subscription(this).isNotEmpty()) {
            checkAccess(false)
        }
        AppUpdates.checkOnOpen(this) { }
    }

    private fun createCabinet() {
        status.text = "Создаю кабинет…"
        background({
            val link = TunnelAccount.signup(this).getString("subscription")
            TunnelAccount.subscription(this, link)
            Subscriptions.activate(this, Subscriptions.rememberH2(this, link))
            ClientRole.set(this, "owner")
        }, { checkAccess(false) }, { status.text = it })
    }

    private fun openImport(intent: Intent?) {
        WebImport.source(intent)?.let(::openAddSubscription)
    }

    // Connection page

    private fun connectionPage() = MainActivityOnCreate12(this, 0).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(20))
        addView(LinearLayout(this@MainActivity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text("H2·VPN", 24f, H2Style.white), LinearLayout.LayoutParams(0, -2, 1f))
            addView(HeaderUpdateButton(this@MainActivity))
        })
        tunnelState = text("", 16f, H2Style.white)
        addView(tunnelState)
        switch = ConnectionSwitch(this@MainActivity).apply { change = ::toggle }
        power = ConnectionButton(this@MainActivity).apply {
            tag = "connection-button"
            onAction {
                // A disconnect already under way takes no second tap.
                val state = TunnelService.connection
                if (state.canDisconnect()) toggle(false) else if (!state.busy()) toggle(true)
            }
        }
        addView(row(power, switch).apply { gravity = Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(-1, dp(180)))
        switch.layoutParams = LinearLayout.LayoutParams(dp(49), dp(139))
        status = text("", 16f, H2Style.muted)
        addView(status)
        progressView = AccessProgressView(this@MainActivity).apply { visibility = View.GONE }
        addView(progressView)
        addView(button("Проверить доступ", "check-access") { checkAccess(false) })
        routeButton = button(routeTitle(), "choose-route") { openServers() }
        addView(routeButton)
        subscriptionsButton = button("Подписки", "subscriptions") { openSubscriptions() }
        addView(subscriptionsButton)
    }

    // Connect switch

    private fun toggle(on: Boolean) {
        if (!on) {
            PairingStore.desired(this, false)
            startService(Intent(this, TunnelService::class.java).setAction(TunnelService.ACTION_STOP))
        } else {
            // Android asks for consent once; the tunnel starts when it is given.
            val consent = VpnService.prepare(this)
            if (consent != null) @Suppress("DEPRECATION") startActivityForResult(consent, VPN_CONSENT) else startTunnel()
        }
        render()
    }

    private fun startTunnel() {
        PairingStore.desired(this, true)
        startForegroundService(Intent(this, TunnelService::class.java).setAction("connect"))
    }

    /** Shows TunnelService's state on the switch, the button and the state line when it changes. */
    private fun render() {
        val state = TunnelService.connection
        val error = TunnelService.lastError
        val desired = PairingStore.desired(this)
        if (!stateGate.changed(state.phase, state.verifiedSteps, state.detail, error, desired)) return
        val working = state.busy() && state.phase != ConnectionState.Phase.CONNECTED
        switch.state(state.busy() || (desired && state.phase == ConnectionState.Phase.DISCONNECTED), state.verifiedSteps == 3, working)
        power.state(state.verifiedSteps, H2Style.accent, working, state.title())
        tunnelState.text = listOf(state.title(), state.detail.ifEmpty {
            if (state.phase == ConnectionState.Phase.CONNECTED) "" else error
        }).filter(String::isNotEmpty).joinToString(" · ")
    }

    private fun checkAccess(save: Boolean) {
        if (progress.active) return
        if (TunnelAccount.subscription(this).isEmpty()) {
            status.text = "Создайте ЛК или добавьте личную ссылку."
            return
        }
        progress.start()
        progressView.visibility = View.VISIBLE
        progressView.show(progress)
        status.text = "Проверяю доступ…"
        tick()
        val backend = MainActivityCheckAccessResult(this, save)
        background({
            AccessCheck.run(backend) { step ->
                if (step == AccessCheck.Step.CONNECTION) runOnUiThread(progress::accessPassed)
            }
        }, { result ->
            progress.complete(result.access, result.connected)
            status.text = when {
                result.error != null -> AppText.status(result.error.message ?: "Не удалось проверить доступ")
                result.access && result.connected -> SubscriptionAge.confirmed(result.profiles!!)
                else -> AppText.status(result.profiles?.optString("message").orEmpty().ifEmpty { "Доступ не подтверждён" })
            }
            routeButton.text = routeTitle()
            Trial24.show(this)
        }, { status.text = it })
    }

    private fun tick() {
        progress.tick()
        progressView.show(progress)
        if (progress.active) handler.postDelayed(::tick, 150)
    }

    // Subscriptions

    private fun openSubscriptions() {
        val list = column()
        val error = text("", 14f, H2Style.red)
        list.addView(error)
        val active = Subscriptions.active(this)?.optString("id")
        for (entry in Subscriptions.list(this)) {
            val id = entry.getString("id")
            list.addView(text(entry.optString("name") + if (id == active) " · активна" else "", 16f, H2Style.white))
            list.addView(row(
                button("Выбрать", "subscription-activate") {
                    report(error) { Subscriptions.activate(this, id); PageScreen.back(this); refreshConnection() }
                },
                button("Удалить", "subscription-remove") {
                    report(error) { Subscriptions.remove(this, id); PageScreen.back(this); openSubscriptions(); refreshConnection() }
                },
            ))
        }
        if (Subscriptions.list(this).isEmpty()) list.addView(text("Подписок пока нет", 16f, H2Style.muted))
        PageScreen.Builder(this).setTitle("Подписки").setView(scroll(list))
            .setPositiveButton("Добавить подписку") { _, _ -> openAddSubscription("") }.show()
    }

    private fun openAddSubscription(value: String) {
        val page = column()
        val input = EditText(this).apply {
            tag = "subscription-input"
            hint = "Личная ссылка H2·VPN или адрес подписки"
            setText(value)
            H2Style.input(this)
        }
        val error = text("", 14f, H2Style.red)
        page.addView(input)
        page.addView(error)
        page.addView(button("Добавить", "subscription-save") {
            val source = input.text.toString().trim()
            error.text = ""
            val external = !TunnelAccount.nativeLink(source) &&
                listOf("https://", "vless://", "{", "[").any(source::startsWith)
            if (!external) {
                report(error) {
                    TunnelAccount.subscription(this, source)
                    Subscriptions.activate(this, Subscriptions.rememberH2(this, source))
                    PageScreen.closeAll(this)
                    refreshConnection()
                }
            } else background({
                val old = Subscriptions.list(this).firstOrNull { it.optString("source") == source }
                Subscriptions.activate(this, Subscriptions.put(this, SubscriptionImport.load(this, source, old)))
            }, { PageScreen.closeAll(this); refreshConnection() }, { error.text = it })
        })
        PageScreen.Builder(this).setTitle("Добавить подписку").setView(page).show()
    }

    private fun refreshConnection() {
        routeButton.text = routeTitle()
        if (!Subscriptions.external(this)) checkAccess(false)
        else status.text = ""
    }

    // Routes

    private fun routes(): List<JSONObject> {
        val servers = Subscriptions.profiles(this).optJSONArray("servers") ?: JSONArray()
        val favorites = favorites()
        return (0 until servers.length()).map(servers::getJSONObject)
            .sortedWith(MainActivityRefreshRoutePickerComparator((0 until favorites.length()).map(favorites::getString).toSet()))
    }

    private fun favorites(): JSONArray = Subscriptions.active(this)?.optJSONArray("favorite_routes") ?: JSONArray()

    private fun routeName(route: JSONObject) =
        route.optString("name").ifEmpty { route.optString("node").ifEmpty { route.optString("id") } }

    private fun routeTitle(): String {
        val selected = Subscriptions.selected(this)
        val route = routes().firstOrNull { it.optString("id") == selected } ?: routes().firstOrNull()
        return "Сервер: " + (route?.let(::routeName) ?: "не выбран")
    }

    private fun openServers() {
        val list = column()
        val gate = UiRefreshGate()
        lateinit var screen: PageScreen
        fun render() {
            if (!gate.changed(RouteHealthMonitor.revision, Subscriptions.selected(this), favorites().toString())) return
            list.removeAllViews()
            val favorites = favorites()
            val selected = Subscriptions.selected(this)
            val routes = routes()
            if (routes.isEmpty()) list.addView(text("Проверьте доступ, чтобы получить список серверов", 16f, H2Style.muted))
            for (route in routes) {
                val id = route.optString("id")
                val health = RouteHealthMonitor.snapshot(id)
                val favorite = (0 until favorites.length()).any { favorites.getString(it) == id }
                val mark = when {
                    health.hidden -> " · недоступен"
                    health.retrying -> " · проверяю"
                    health.verified -> " · работает"
                    else -> ""
                }
                list.addView(row(
                    button((if (id == selected) "✓ " else "") + routeName(route) + mark, "route") {
                        Subscriptions.selectRoute(this, id)
                        routeButton.text = routeTitle()
                        screen.dismiss()
                    }.apply { isSelected = id == selected },
                    button(if (favorite) "★" else "☆", "route-favorite") {
                        Subscriptions.active(this)?.let { entry ->
                            val next = (0 until favorites.length()).map(favorites::getString).filter { it != id }
                            Subscriptions.put(this, entry.put("favorite_routes", JSONArray(if (favorite) next else next + id)))
                        }
                        render()
                    },
                ))
            }
        }
        val poll = object : Runnable {
            override fun run() {
                if (!screen.isShowing) return
                RouteHealthMonitor.tick(this@MainActivity)
                render()
                handler.postDelayed(this, 1_000)
            }
        }
        screen = PageScreen.Builder(this).setTitle("Серверы").setView(scroll(list)).create()
        screen.setOnShowListener { RouteHealthMonitor.refresh(this); handler.post(poll) }
        screen.show()
        render()
    }

    // Helpers

    /** Runs [action] off the UI thread, then [done] with its result or [failed] with its message. */
    private fun <T> background(action: () -> T, done: (T) -> Unit, failed: (String) -> Unit) {
        work.execute {
            val result = runCatching(action)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.fold(done) { failed(AppText.status(it.message ?: "Ошибка")) }
            }
        }
    }

    private fun report(error: TextView, action: () -> Unit) {
        try { action() } catch (failure: Exception) { error.text = AppText.status(failure.message ?: "Ошибка") }
    }

    private fun text(value: String, size: Float, color: Int) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
    }

    private fun button(label: String, tag: String, action: () -> Unit) = Button(this).apply {
        text = label
        this.tag = tag
        isAllCaps = false
        H2Style.button(this)
        onAction { action() }
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        views.forEachIndexed { index, view -> addView(view, LinearLayout.LayoutParams(if (index == 0) 0 else -2, -2, if (index == 0) 1f else 0f)) }
    }

    private fun scroll(view: View) = ScrollView(this).apply { addView(view) }

    private companion object {
        const val VPN_CONSENT = 1
    }
}
