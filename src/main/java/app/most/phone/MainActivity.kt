/*
 * Builds the app's two base pages, connection and cabinet, in one FrameLayout and switches between
 * them by visibility, while every other screen opens through PageScreen. Network and storage calls
 * go through background(), which queues them on one worker thread and brings each result back to
 * the UI thread unless the activity is destroyed. While resumed, a 500ms loop renders
 * TunnelService's state and ClientControl stays attached. Routing edits compare routing() before
 * and after, and reconnect a running tunnel when it changed.
 */
package app.most.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.function.Consumer
import org.json.JSONArray
import org.json.JSONObject

/** The launcher: hosts the app's pages, starting with the connection page. */
class MainActivity : Activity() {
    /**
     * Assigned last while the connection page is built; CompactingPage compacts page 0 only once
     * it is set.
     */
    var subscriptionsButton: View? = null
        private set
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread, so background() tasks run one at a time in the order queued; start() relies on
     * this to create the device key before any account request.
     */
    private val work = Executors.newSingleThreadExecutor()
    /**
     * Shared by checkAccess, tick and compactConnection, which read whether a check has started
     * and whether it is still active.
     */
    private val progress = CheckProgress()
    private lateinit var status: TextView
    private lateinit var progressView: AccessProgressView
    private lateinit var routeButton: Button
    private lateinit var tunnelState: TextView
    private lateinit var switch: ConnectionSwitch
    private lateinit var power: ConnectionButton
    private lateinit var notice: TextView
    private lateinit var noticeRow: View
    private lateinit var connection: View
    private lateinit var wallet: View
    private lateinit var cabinetContent: FrameLayout
    private lateinit var balance: TextView
    private lateinit var plan: TextView
    private val cabinetButtons = mutableListOf<View>()
    private lateinit var appsButton: Button
    private lateinit var header: HeaderUpdateButton
    /**
     * Non-null only while the PC route page is open, so a scanned code is still stored but shown
     * only there.
     */
    private var pcRoute: TextView? = null
    /**
     * Non-null while the per-app page is open, so onSaveInstanceState can keep its unsaved draft.
     */
    private var appsPanel: AppRoutingPanel? = null
    /**
     * Lets render() skip its updates until one of its inputs changes.
     */
    private val stateGate = UiRefreshGate()
    /**
     * Reposts itself every 500ms; onResume starts it and onPause removes it, so it runs only while
     * the activity is in front.
     */
    private val refresh = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 500)
        }
    }
    /**
     * The last list loaded by the devices page; empty until that page loads, it is what
     * assistViewDevices returns and what a "device" view request searches.
     */
    private var devices = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { setBackgroundColor(H2Style.bg) }
        // Both pages are built before start(), which writes to status, and the cabinet page starts
        // hidden.
        connection = connectionPage()
        wallet = cabinetPage()
        root.addView(connection)
        root.addView(wallet)
        setContentView(root)
        start()
        showRole()
        showNotice()
        // The per-app page comes back with its unsaved choice after the activity is recreated.
        savedInstanceState?.getBundle(APP_ROUTING)?.let(::openApps)
        // The launching intent may carry a subscription to import; later intents arrive through
        // onNewIntent.
        openImport(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openImport(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only an open per-app page leaves state, under APP_ROUTING, for onCreate to reopen.
        appsPanel?.let { outState.putBundle(APP_ROUTING, it.draft()) }
    }

    override fun onResume() {
        super.onResume()
        handler.post(refresh)
        // ClientControl syncs only the attached activity; onPause detaches this one again.
        ClientControl.attach(this)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        ClientControl.detach(this)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The cabinet reads the account again when the payment page returns.
        if (requestCode == PAYMENT) return loadAccount { }
        // A scanned code is kept through storePcRoute; a cancelled scan shows the scanner's error,
        // or a default message when it sent none.
        if (requestCode == PC_QR) {
            if (resultCode == RESULT_OK) storePcRoute(data?.getStringExtra("code"))
            else pcRoute?.text = data?.getStringExtra("error") ?: "QR не отсканирован"
            return
        }
        // Any other request code is ignored; a refused consent leaves the tunnel off and explains
        // why on the state line.
        if (requestCode != VPN_CONSENT) return
        if (resultCode == RESULT_OK) startTunnel()
        else tunnelState.text = "Без разрешения Android VPN не включится"
        // The gate in render() may skip this when no input changed, and the state line set above
        // then stays as it is.
        render()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PC_QR) return
        // An empty result, as when the request is interrupted, counts as a refusal because
        // firstOrNull gives null.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) scanPcRoute()
        else pcRoute?.text = "Без доступа к камере QR не отсканировать: вставьте код вручную."
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The topmost page closes first; the activity goes only when no page is open.
        if (PageScreen.back(this)) return
        // On the cabinet page Back returns to the connection page instead of leaving.
        if (wallet.visibility == View.VISIBLE) showConnection() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    override fun onDestroy() {
        // Removing every callback stops the refresh, progress and page polling loops; shutdownNow
        // interrupts the running worker task, and background() drops any result that still
        // arrives.
        handler.removeCallbacksAndMessages(null)
        work.shutdownNow()
        super.onDestroy()
    }

    fun dp(value: Int): Int = H2Style.dp(this, value)

    /**
     * Hidden before any check has run, shown while a check is active, and on a short screen hidden
     * again once it ends; && binds before ||, so compact only matters after a check has started.
     */
    fun compactConnection(compact: Boolean) {
        // A short screen keeps the check's rows only while a check runs.
        progressView.visibility = if (!progress.started || compact && !progress.active) View.GONE else View.VISIBLE
    }

    fun compactWallet(compact: Boolean) {
        // Measuring can come before the cabinet's views exist; a short screen drops the plan line.
        if (::plan.isInitialized) plan.visibility = if (compact) View.GONE else View.VISIBLE
    }

    fun showTrial24Message(message: String) {
        PageScreen.Builder(this).setTitle("Пробный доступ").setMessage(message)
            .setPositiveButton("Понятно", null).show()
    }

    /**
     * Returns the activity's own array, so it reflects the devices page's last load.
     */
    fun assistViewDevices(): JSONArray = devices

    /**
     * Unknown screens do nothing; target is read only for "device", which opens the matching
     * device from the last loaded list and ignores an unknown id, and for "subscription-add",
     * which prefills the address.
     */
    fun assistOpenView(screen: String, target: String) {
        when (screen) {
            "back" -> PageScreen.back(this)
            "connection" -> showConnection()
            "cabinet" -> if (ClientRole.cabinetAvailable(this)) showCabinet()
            "settings" -> openSettings()
            "support" -> openSupport()
            "about" -> openAbout()
            "platform-settings" -> openPlatformSettings()
            "diagnostics" -> ConnectionDiagnostics.show(this)
            "cabinet-create" -> openCreateCabinet(null)
            "restore" -> openRestore()
            "link" -> openLink()
            "invite" -> openInvite()
            "recovery" -> openRecovery()
            "link-replace" -> openLinkReplace()
            "payment" -> openPayment()
            "tariff" -> openTariff()
            "devices" -> openDevices()
            "limit" -> openLimit()
            "apps" -> openApps(null)
            "sites" -> openSites()
            "site-add" -> openSites(add = true)
            "youtube" -> openYouTube()
            "device" -> (0 until devices.length()).map(devices::getJSONObject)
                .firstOrNull { it.optString("id") == target }?.let { openDevice(it) { } }
            "subscriptions" -> openSubscriptions()
            "subscription-add" -> openAddSubscription(target)
            "servers" -> openServers()
        }
    }

    // First start

    private fun start() {
        // A failed preparation or migration is shown on the status line but does not stop the rest
        // of start().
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
        // A fresh install asks whether to create or restore a cabinet; otherwise an access check
        // runs only for a non-external subscription that has a link.
        if (RecoveryControls.fresh(this)) {
            RecoveryControls.choose(this, { createCabinet() }) { assistOpenView("restore", "") }
        } else if (!Subscriptions.external(this) && TunnelAccount.subscription(this).isNotEmpty()) {
            checkAccess(false)
        }
        // A release downloaded on opening is offered on the header's button, after the button's own
        // rendering of the same progress.
        AppUpdates.checkOnOpen(this) { release ->
            if (release != null) runOnUiThread { header.post { header.text = "Обновить до ${release.version}" } }
        }
    }

    /**
     * failed defaults to the status line; openCreateCabinet passes its own error view instead.
     */
    private fun createCabinet(referral: String? = null, failed: (String) -> Unit = { status.text = it }) {
        status.text = "Создаю кабинет…"
        // The steps run in order on the worker, and a throw at any of them skips the rest: a link
        // other than the owner's is left, the cabinet is signed up, its link made current, and the
        // role set to owner.
        background({
            // A device on someone else's link leaves it for a cabinet of its own.
            TunnelAccount.subscription(this).takeIf { it != TunnelAccount.ownerSubscription(this) }
                ?.let { Subscriptions.leaveFamilyForCabinet(this, it) }
            useLink(TunnelAccount.signup(this, referral).getString("subscription"))
            ClientRole.set(this, "owner")
        }, { showConnection(); checkAccess(false) }, failed)
    }

    /** Makes [link] the device's live H2 subscription and the active entry. */
    private fun useLink(link: String) {
        // The link is stored as the tunnel's subscription before it is remembered and activated in
        // Subscriptions.
        TunnelAccount.subscription(this, link)
        Subscriptions.activate(this, Subscriptions.rememberH2(this, link))
    }

    /** «Личный кабинет» shows only for an owner. */
    private fun showRole() {
        // cabinetButtons holds both nav bars' cabinet buttons and the connection page's limit
        // button.
        val visibility = if (ClientRole.cabinetAvailable(this)) View.VISIBLE else View.GONE
        cabinetButtons.forEach { it.visibility = visibility }
    }

    private fun openImport(intent: Intent?) {
        // An intent with no importable source does nothing.
        WebImport.source(intent)?.let(::openAddSubscription)
    }

    // Connection page

    private fun connectionPage() = CompactingPage(this, 0).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(20))
        addView(LinearLayout(this@MainActivity).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Zero width with weight 1 lets the title take all the room left beside the header
            // button.
            addView(text("H2·VPN", 24f, H2Style.white), LinearLayout.LayoutParams(0, -2, 1f))
            header = HeaderUpdateButton(this@MainActivity)
            addView(header)
        })
        addView(nav())
        tunnelState = text("", 16f, H2Style.white)
        addView(tunnelState)
        // The switch and the power button both end in toggle().
        switch = ConnectionSwitch(this@MainActivity).apply { change = ::toggle }
        power = ConnectionButton(this@MainActivity).apply {
            tag = "connection-button"
            onAction {
                // A disconnect already under way takes no second tap.
                val state = TunnelService.connection
                if (state.canDisconnect()) toggle(false) else if (!state.busy()) toggle(true)
            }
        }
        // 180dp tall; as the first view the power button takes the width the switch leaves over.
        addView(row(power, switch).apply { gravity = Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(-1, dp(180)))
        // Replaces the wrap-content params that row() gave the switch, so it must come after
        // row().
        switch.layoutParams = LinearLayout.LayoutParams(dp(49), dp(139))
        status = text("", 16f, H2Style.muted)
        addView(status)
        notice = text("", 14f, H2Style.amber).apply { tag = "access-notice" }
        noticeRow = column().apply {
            addView(notice)
            addView(button("Закрыть уведомление", "access-notice-close") { closeNotice() })
        }
        addView(noticeRow)
        // Stays hidden until checkAccess shows it; compactConnection decides its visibility
        // afterwards.
        progressView = AccessProgressView(this@MainActivity).apply { visibility = View.GONE }
        addView(progressView)
        addView(button("Проверить доступ", "check-access") { checkAccess(false) })
        routeButton = button(routeTitle(), "choose-route") { openServers() }
        addView(routeButton)
        appsButton = button(appsTitle(), "app-routing-open") { openApps(null) }
        addView(appsButton)
        addView(button("YouTube и RuTube", "youtube-open") { openYouTube() })
        // Registered in cabinetButtons so showRole hides it from non-owners.
        addView(button("Лимит устройств", "access-settings") { openLimit() }.also(cabinetButtons::add))
        subscriptionsButton = button("Подписки", "subscriptions") { openSubscriptions() }
        addView(subscriptionsButton)
    }

    /**
     * Called once per page, so each page has its own cabinet button and both land in
     * cabinetButtons.
     */
    private fun nav() = row(
        button("Подключение", "nav-connection") { showConnection() },
        button("Личный кабинет", "nav-cabinet") { showCabinet() }.also(cabinetButtons::add),
        button("Поддержка", "nav-support") { openSupport() },
        button("Настройки", "nav-settings") { openSettings() },
        even = true,
    )

    private fun showConnection() {
        // Pages are closed and PageScreen's inline host is reset to null before the connection
        // page shows; showCabinet sets it back to the cabinet panel.
        PageScreen.closeAll(this)
        PageScreen.inlineHost(this, null)
        wallet.visibility = View.GONE
        connection.visibility = View.VISIBLE
        showRole()
    }

    /** The active subscription's access notice, until it is closed. */
    private fun showNotice() {
        // No active subscription, or no message, leaves the row hidden.
        notice.text = Subscriptions.active(this)?.optString("access_message").orEmpty()
        noticeRow.visibility = if (notice.text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun closeNotice() {
        val entry = Subscriptions.active(this) ?: return
        // read is built from the entry before Subscriptions.accessNotice is called with empty
        // values; the notice disappears at once, the server is told in the background, and a
        // failure there is ignored.
        val source = entry.optString("source")
        val read = JSONObject().put("source", source).put("reason", entry.optString("access_reason"))
        Subscriptions.accessNotice(this, source, "", "")
        showNotice()
        background({ TunnelAccount.portal(this, "notices-read", read) }, { }, { })
    }

    // Connect switch

    private fun toggle(on: Boolean) {
        // Turning off records that the tunnel is no longer wanted before asking TunnelService to
        // stop.
        if (!on) {
            PairingStore.desired(this, false)
            startService(Intent(this, TunnelService::class.java).setAction(TunnelService.ACTION_STOP))
        } else {
            // Android asks for consent once; the tunnel starts when it is given.
            val consent = VpnService.prepare(this)
            // prepare returns null once consent exists, so the tunnel starts at once; otherwise
            // the consent screen's answer arrives in onActivityResult under VPN_CONSENT.
            if (consent != null) @Suppress("DEPRECATION") startActivityForResult(consent, VPN_CONSENT) else startTunnel()
        }
        render()
    }

    private fun startTunnel() {
        // The wish to be connected is saved before the service starts; reconnect() also comes here
        // to restart a running tunnel.
        PairingStore.desired(this, true)
        startForegroundService(Intent(this, TunnelService::class.java).setAction("connect"))
    }

    /** Shows TunnelService's state on the switch, the button and the state line when it changes. */
    private fun render() {
        val state = TunnelService.connection
        val error = TunnelService.lastError
        val desired = PairingStore.desired(this)
        // The 500ms loop lands here, but nothing is redrawn unless phase, verified steps, detail,
        // error or the saved wish changed.
        if (!stateGate.changed(state.phase, state.verifiedSteps, state.detail, error, desired)) return
        val working = state.busy() && state.phase != ConnectionState.Phase.CONNECTED
        // The switch reads as on while the tunnel is busy or wanted but still disconnected, and as
        // verified only when all three steps passed.
        switch.state(state.busy() || (desired && state.phase == ConnectionState.Phase.DISCONNECTED), state.verifiedSteps == 3, working)
        power.state(state.verifiedSteps, H2Style.accent, working, state.title())
        // For example title T, an empty detail and error E give "T · E"; once connected an empty
        // detail leaves just the title, since the error is then hidden.
        tunnelState.text = listOf(state.title(), state.detail.ifEmpty {
            if (state.phase == ConnectionState.Phase.CONNECTED) "" else error
        }).filter(String::isNotEmpty).joinToString(" · ")
    }

    private fun checkAccess(save: Boolean) {
        // Only one check runs at a time; a tap during one is ignored.
        if (progress.active) return
        showRole()
        // With no link there is nothing to check, so the progress rows never appear.
        if (TunnelAccount.subscription(this).isEmpty()) {
            status.text = "Создайте ЛК или добавьте личную ссылку."
            return
        }
        progress.start()
        progressView.visibility = View.VISIBLE
        progressView.show(progress)
        status.text = "Проверяю доступ…"
        // Starts the 150ms animation loop, which stops by itself when the check completes.
        tick()
        val backend = AccountAccessBackend(this, save)
        background({
            // The step callback comes on the worker thread, so the progress change is posted to
            // the UI thread.
            AccessCheck.run(backend) { step ->
                if (step == AccessCheck.Step.CONNECTION) runOnUiThread(progress::accessPassed)
            }
        }, { result ->
            progress.complete(result.access, result.connected)
            // An error wins, then full access with a connection, then the server's message, or a
            // default when it sent none.
            status.text = when {
                result.error != null -> AppText.status(result.error.message ?: "Не удалось проверить доступ")
                result.access && result.connected -> SubscriptionAge.confirmed(result.profiles!!)
                else -> AppText.status(result.profiles?.optString("message").orEmpty().ifEmpty { "Доступ не подтверждён" })
            }
            routeButton.text = routeTitle()
            showNotice()
            Trial24.show(this)
        }, { status.text = it })
    }

    private fun tick() {
        // Reposts itself every 150ms only while progress is active, so complete() ends the loop on
        // the next tick.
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
            entry.optString("access_message").takeIf(String::isNotEmpty)?.let { list.addView(text(it, 14f, H2Style.amber)) }
            list.addView(row(
                button("Выбрать", "subscription-activate") {
                    // report shows a thrown error on this page and skips the rest of the block.
                    report(error) { Subscriptions.activate(this, id); PageScreen.back(this); refreshConnection() }
                },
                button("Удалить", "subscription-remove") {
                    // The list page is closed and opened again so it shows the shortened list.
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
        val input = input("subscription-input", "Личная ссылка H2·VPN или адрес подписки").apply { setText(value) }
        val error = text("", 14f, H2Style.red)
        page.addView(input)
        page.addView(error)
        page.addView(button("Добавить", "subscription-save") {
            val source = input.text.toString().trim()
            error.text = ""
            // An invitation is no subscription: it leads to a cabinet of one's own.
            if (TunnelAccount.referralLink(source)) return@button openCreateCabinet(source)
            // Only text that is not a native link and starts with one of these prefixes is
            // imported as external, in the background; anything else goes straight to useLink on
            // the UI thread.
            val external = !TunnelAccount.nativeLink(source) &&
                listOf("https://", "vless://", "{", "[").any(source::startsWith)
            if (!external) {
                report(error) {
                    useLink(source)
                    PageScreen.closeAll(this)
                    refreshConnection()
                }
            } else background({
                // An entry already imported from the same source is handed to
                // SubscriptionImport.load along with it.
                val old = Subscriptions.list(this).firstOrNull { it.optString("source") == source }
                Subscriptions.activate(this, Subscriptions.put(this, SubscriptionImport.load(this, source, old)))
            }, { PageScreen.closeAll(this); refreshConnection() }, { error.text = it })
        })
        PageScreen.Builder(this).setTitle("Добавить подписку").setView(page).show()
    }

    private fun refreshConnection() {
        routeButton.text = routeTitle()
        showRole()
        showNotice()
        // External subscriptions get no access check here, and the status line is cleared.
        if (!Subscriptions.external(this)) checkAccess(false)
        else status.text = ""
    }

    // Settings and the cabinet

    private fun openSettings() {
        val page = column()
        // Only a device that is not the owner is offered a new cabinet.
        if (!ClientRole.owner(this)) page.addView(button("Создать кабинет", "settings-create-h2") { openCreateCabinet(null) })
        page.addView(button("Восстановить кабинет", "settings-recover-h2") { openRestore() })
        page.addView(button("Маршрут через ПК", "settings-pc-route") { openPcRoute() })
        page.addView(button("Настройки Android", "settings-platform") { openPlatformSettings() })
        page.addView(button("Диагностика подключения", "settings-diagnostics") { ConnectionDiagnostics.show(this) })
        page.addView(button("О приложении", "settings-about") { openAbout() })
        PageScreen.Builder(this).setTitle("Настройки").setView(scroll(page)).show()
    }

    private fun openCreateCabinet(referral: String?) {
        val page = column()
        val error = text("", 14f, H2Style.red)
        page.addView(text(if (referral == null) "Свой кабинет: личная VPN-ссылка, баланс и устройства."
            else "Кабинет по приглашению:\n$referral", 16f, H2Style.white))
        page.addView(error)
        // Errors land on this page rather than on the connection page's status line.
        page.addView(button("Создать", "cabinet-create") { error.text = ""; createCabinet(referral) { error.text = it } })
        PageScreen.Builder(this).setTitle("Создать кабинет").setView(scroll(page)).show()
    }

    private fun openRestore() {
        val page = column()
        val link = input("restore-link", "VPN-ссылка кабинета")
        val code = input("restore-code", "Код восстановления")
        val error = text("", 14f, H2Style.red)
        listOf(link, code, error).forEach(page::addView)
        page.addView(button("Восстановить", "restore-save") {
            error.text = ""
            val source = link.text.toString().trim()
            // Recovery, the hardware step and the link change run in that order on the worker; on
            // success AppAssist.cancelForIdentityChange runs before the connection page and a
            // fresh check.
            background({
                TunnelAccount.recoverCabinet(this, source, code.text.toString().trim())
                HardwareBinding.afterRecovery(this)
                useLink(source)
            }, { AppAssist.cancelForIdentityChange(); showConnection(); checkAccess(false) }, { error.text = it })
        })
        PageScreen.Builder(this).setTitle("Восстановить кабинет").setView(scroll(page)).show()
    }

    private fun cabinetPage(): View {
        val page = column().apply { setPadding(dp(20), dp(20), dp(20), 0) }
        page.addView(nav())
        balance = text("", 20f, H2Style.white)
        page.addView(balance)
        plan = text("", 14f, H2Style.muted)
        page.addView(plan)
        page.addView(row(button("VPN-ссылка", "cabinet-link") { openLink() },
            button("Пригласить", "cabinet-invite") { openInvite() }, even = true))
        page.addView(row(button("Восстановление", "cabinet-recovery") { openRecovery() },
            button("Смена VPN-ссылки", "cabinet-link-replace") { openLinkReplace() }, even = true))
        page.addView(row(button("Пополнить", "cabinet-payment") { openPayment() },
            button("Тариф", "cabinet-tariff") { openTariff() }, even = true))
        page.addView(row(button("Устройства", "cabinet-devices") { openDevices() },
            button("Лимит устройств", "cabinet-limit") { openLimit() }, even = true))
        page.addView(button("Диагностика ПК", "cabinet-admin-diagnostics") {
            startActivity(Intent(this, AdminDiagnosticsActivity::class.java))
        })
        // Sections open inline in this panel; the tail lets the page scroll until it reaches the top.
        cabinetContent = FrameLayout(this)
        page.addView(cabinetContent, LinearLayout.LayoutParams(-1, dp(80)))
        val tail = View(this)
        page.addView(tail, LinearLayout.LayoutParams(-1, 0))
        val scroll = CabinetScroll(this).apply { content = cabinetContent; this.tail = tail; addView(page) }
        // Page 1 starts hidden; showCabinet swaps it in.
        return CompactingPage(this, 1).apply {
            visibility = View.GONE
            addView(scroll, LinearLayout.LayoutParams(-1, -1))
        }
    }

    private fun showCabinet() {
        PageScreen.closeAll(this)
        connection.visibility = View.GONE
        wallet.visibility = View.VISIBLE
        // From here PageScreen is given cabinetContent as its inline host, until showConnection
        // resets it.
        PageScreen.inlineHost(this, cabinetContent)
        // Each visit reloads the balance and plan.
        loadAccount { }
    }

    /** Reads the cabinet's account, shows its balance and plan, then hands it to [done]. */
    private fun loadAccount(done: (JSONObject) -> Unit) {
        // The account request asks for the device plan as well.
        background({ TunnelAccount.portal(this, "account", JSONObject().put("device_plan", true)) }, { account ->
            val tunnel = account.optJSONObject("tunnel") ?: JSONObject()
            val current = tunnel.optJSONObject("plan")
            // A missing tunnel object reads as balance "0" and daily price "—".
            balance.text = "Баланс: ${tunnel.optString("available_balance", "0")} ₽"
            // Tier and node are shown only when the plan's available flag is true.
            plan.text = "В день: ${tunnel.optString("daily_price", "—")} ₽ · " +
                if (current?.optBoolean("available") == true) "тариф ${current.optString("tier")}, узел ${current.optString("node")}"
                else "тариф не действует"
            // done runs only on success; a failure lands on the plan line.
            done(account)
        }, { plan.text = it })
    }

    private fun openLink() {
        PageScreen.Builder(this).setTitle("VPN-ссылка")
            .setView(CodeCard(this, TunnelAccount.portalSubscription(this), "Добавьте её в H2·VPN на другом устройстве")).show()
    }

    private fun openInvite() = loadAccount { account ->
        val link = account.optString("referral_link")
        val page = PageScreen.Builder(this).setTitle("Пригласить")
        // The invitation is shown only if TunnelAccount.referralLink accepts it; anything else,
        // including an empty field, shows a message.
        if (TunnelAccount.referralLink(link)) page.setView(CodeCard(this, link, "По этой ссылке создаётся новый кабинет"))
        else page.setMessage("Ссылка-приглашение пока недоступна")
        page.show()
    }

    private fun openRecovery() {
        val code = text("Получаю код…", 20f, H2Style.white).apply { tag = "recovery-code"; setTextIsSelectable(true) }
        val page = column()
        page.addView(text("Код вместе с VPN-ссылкой возвращает кабинет на новом устройстве.", 14f, H2Style.muted))
        page.addView(code)
        // The code line first says it is loading, then becomes the code or the error.
        background({ TunnelAccount.portal(this, "recovery-code", JSONObject()).getString("code") }, { code.text = it }, { code.text = it })
        PageScreen.Builder(this).setTitle("Восстановление").setView(scroll(page))
            .setPositiveButton("Сменить код") { _, _ -> RecoveryControls.rotate(this, TunnelAccount.ownerSubscription(this)) { code.text = it } }
            .show()
    }

    private fun openLinkReplace() {
        val error = text("", 14f, H2Style.red)
        // Nothing happens until the button is pressed; the new link then becomes current through
        // useLink and the access check runs again.
        PageScreen.Builder(this).setTitle("Смена VPN-ссылки")
            .setMessage("Прежняя ссылка перестанет действовать: другие устройства на ней нужно будет подключить по новой.")
            .setView(error)
            .setPositiveButton("Сменить ссылку") { _, _ ->
                background({ useLink(TunnelAccount.rotateLink(this).getString("subscription")) },
                    { AppAssist.cancelForIdentityChange(); showConnection(); checkAccess(false) }, { error.text = it })
            }.show()
    }

    // Support

    private fun openSupport() {
        val history = column()
        val error = text("", 14f, H2Style.red)
        // A gate of its own, so the history is rebuilt only when the messages JSON differs from
        // the last load.
        val gate = UiRefreshGate()
        // The draft is written on every change and read back when the page opens.
        val input = input("support-input", "Сообщение в поддержку").apply {
            setText(PairingStore.loadValue(this@MainActivity, "support-draft"))
            doAfterTextChanged { PairingStore.saveValue(this@MainActivity, "support-draft", it.toString()) }
        }
        fun load() = background({ TunnelAccount.portal(this, "support-history", JSONObject()) }, { answer ->
            val messages = answer.optJSONArray("messages") ?: JSONArray()
            if (!gate.changed(messages.toString())) return@background
            history.removeAllViews()
            if (messages.length() == 0) history.addView(text("Напишите, что случилось: ответ придёт сюда.", 14f, H2Style.muted))
            for (item in (0 until messages.length()).map(messages::getJSONObject)) {
                val row = column()
                val from = if (item.optString("from") == "support") "Поддержка" else "Вы"
                row.addView(text("$from: ${item.optString("text")}", 15f, H2Style.white))
                // Photo messages get a control that saves them through savePhoto.
                if (SupportPhotos.isPhoto(item)) SupportPhotos.add(this, row, item) { savePhoto(item) }
                history.addView(row)
            }
        }, { error.text = it })
        val send = button("➤", "support-send") {
            error.text = ""
            // Clearing the input after a send also clears the saved draft through its text
            // listener.
            background({ TunnelAccount.portal(this, "support-send", JSONObject().put("text", input.text.toString())) },
                { input.setText(""); load() }, { error.text = it })
        }
        val page = column()
        page.addView(history)
        page.addView(error)
        page.addView(ComposeRow(this).apply { addView(input, LinearLayout.LayoutParams(0, -2, 1f)); addView(send) })
        val screen = PageScreen.Builder(this).setTitle("Поддержка").setView(scroll(page)).create()
        // The history follows new answers while the page is open.
        val poll = object : Runnable {
            override fun run() {
                if (!screen.isShowing) return
                load()
                handler.postDelayed(this, 5_000)
            }
        }
        // Polling begins from the show listener and ends by itself once isShowing is false.
        screen.setOnShowListener { handler.post(poll) }
        screen.show()
        // A photo whose saving was cut short is saved now.
        runCatching { JSONObject(PairingStore.loadValue(this, "support-download")) }.getOrNull()?.let(::savePhoto)
    }

    /** Saves a support photo among the app's downloads; "support-download" holds it until it is written. */
    private fun savePhoto(item: JSONObject) {
        // Recorded before the download starts, so an interrupted download is retried the next time
        // support opens.
        PairingStore.saveValue(this, "support-download", item.toString())
        // Runs on SupportFile's worker, not on work, so a download does not hold up other
        // requests.
        SupportFile.downloadWorker.execute {
            val result = runCatching {
                // No external downloads directory gives an IOException whose message goes to the
                // dialog.
                val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: throw IOException("Загрузки недоступны"), SupportFile.name(item))
                file.outputStream().use { TunnelAccount.supportFile(this, item.getLong("id"), it) }
                // Cleared only after the file is written; a failure leaves it for the next
                // attempt.
                PairingStore.saveValue(this, "support-download", "")
                file
            }
            runOnUiThread {
                // A destroyed activity shows no dialog; a file already written stays.
                if (isDestroyed) return@runOnUiThread
                PageScreen.Builder(this).setTitle("Фото").setMessage(result.fold({ "Фото сохранено: ${it.path}" }) { it.message ?: "Фото не сохранилось" })
                    .setPositiveButton("Понятно", null).show()
            }
        }
    }

    // Updates, Android settings, PC route

    private fun openAbout() {
        val version = text("", 16f, H2Style.white)
        val status = text("", 14f, H2Style.muted).apply { tag = "about-status" }
        // Both lines are set through runOnUiThread; the status prefers AppUpdates.aboutStatus and
        // falls back to the progress message.
        val observer = Consumer<AppUpdates.Progress> { value ->
            runOnUiThread {
                version.text = AppUpdates.versionText(this, value)
                status.text = AppUpdates.aboutStatus(this).trim().ifEmpty { value.message }
            }
        }
        val page = column()
        listOf(version, status).forEach(page::addView)
        page.addView(button("Проверить обновление", "about-check") { AppUpdates.check(this, observer) })
        // Install and browser actions are refused while leaveBlocked holds, with its note on the
        // status line.
        page.addView(button("Установить", "about-install") { if (!leaveBlocked(status)) AppUpdates.install(this, AppUpdates.readyRelease(this)) })
        page.addView(button("Открыть в браузере", "about-browser") { if (!leaveBlocked(status)) AppUpdates.openBrowser(this) })
        val screen = PageScreen.Builder(this).setTitle("О приложении").setView(scroll(page)).create()
        // Progress is observed only while the page is shown.
        screen.setOnShowListener { AppUpdates.observe(this, observer) }
        screen.setOnDismissListener { AppUpdates.stopObserving(observer) }
        screen.show()
    }

    private fun openPlatformSettings() = BackgroundSettings.show(this) { ConnectionDiagnostics.show(this) }

    private fun openPcRoute() {
        val state = text(pcRouteText(), 14f, H2Style.white).apply { tag = "pc-route-state" }
        val input = input("pc-route-input", "Код маршрута most://route?…")
        val page = column()
        page.addView(state)
        page.addView(button("Сканировать QR", "pc-route-scan") { scanPcRoute() })
        page.addView(input)
        page.addView(button("Сохранить код", "pc-route-save") { storePcRoute(input.text.toString()) })
        // Lets onActivityResult and onRequestPermissionsResult write into this page; cleared on
        // dismiss.
        pcRoute = state
        val screen = PageScreen.Builder(this).setTitle("Маршрут через ПК").setView(scroll(page)).create()
        screen.setOnDismissListener { pcRoute = null }
        screen.show()
    }

    /**
     * The stored code is parsed by HostQr each time to show its node.
     */
    private fun pcRouteText() = PairingStore.loadValue(this, "pending-pc-qr").takeIf(String::isNotEmpty)
        ?.let { "Код ПК сохранён · узел ${HostQr(it).node}" } ?: "Код ПК не сохранён"

    /** The camera is asked for first; QrScanActivity answers with the code or an error. */
    private fun scanPcRoute() {
        // Both the permission request and the scanner use PC_QR; a granted permission calls back
        // here and the scanner then starts.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PC_QR)
        } else @Suppress("DEPRECATION") startActivityForResult(Intent(this, QrScanActivity::class.java), PC_QR)
    }

    /** Keeps a route code that HostQr accepts; its refusal shows instead. */
    private fun storePcRoute(code: String?) {
        // Only HostQr's IllegalArgumentException is caught; its message replaces the state text,
        // and nothing is saved.
        val shown = try {
            PairingStore.saveValue(this, "pending-pc-qr", HostQr(code).code)
            pcRouteText()
        } catch (refused: IllegalArgumentException) {
            refused.message.orEmpty()
        }
        pcRoute?.text = shown
    }

    // Wallet

    private fun openPayment() {
        val page = PageScreen.Builder(this).setTitle("Пополнение")
        // Top-ups wait until the trial allows them.
        if (Trial24.allowed(this)) page.setView(topupContent()) else page.setMessage(Trial24.message(this))
        page.show()
    }

    /** The top-up form: a summary, the amount row and the action row, as TopupContent measures them. */
    private fun topupContent(): TopupContent {
        val summary = text("Пополнение через ЮKassa, сумма в рублях.", 14f, H2Style.muted)
        // The amount draft is saved on every change and restored when the form opens; the keyboard
        // is numeric.
        val amount = input("payment-amount", "Сумма, ₽").apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(PairingStore.loadValue(this@MainActivity, "payment-draft"))
            doAfterTextChanged { PairingStore.saveValue(this@MainActivity, "payment-draft", it.toString()) }
        }
        val pay = button("Оплатить", "payment-pay") {
            if (leaveBlocked(summary)) return@button
            summary.text = "Создаю платёж…"
            // The amount is sent trimmed, as text.
            background({ TunnelAccount.portal(this, "payment-create", JSONObject().put("amount", amount.text.toString().trim())) }, { payment ->
                amount.setText("")
                summary.text = "Оплата открыта. После неё баланс обновится."
                val intent = Intent(this, PaymentActivity::class.java)
                // Each of these extras is passed on; a missing key becomes an empty string through
                // optString.
                for (key in listOf("url", "order_id", "amount", "fee_notice", "account_scope")) intent.putExtra(key, payment.optString(key))
                // The return from PaymentActivity reaches onActivityResult as PAYMENT, which
                // reloads the account.
                @Suppress("DEPRECATION") startActivityForResult(intent, PAYMENT)
            }, { summary.text = it })
        }
        return TopupContent(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(summary)
            addView(row(amount, even = true))
            addView(row(pay, even = true))
        }
    }

    private fun openTariff(): Unit = loadAccount { account ->
        val tunnel = account.optJSONObject("tunnel") ?: JSONObject()
        // Tier and node come from the selected route, or are empty when there is none.
        val route = selectedRoute()
        val tier = route?.optString("tier").orEmpty()
        val node = route?.optString("node").orEmpty()
        val page = column()
        page.addView(MonthlyTariffTable(this, tunnel.optJSONArray("monthly_estimates") ?: JSONArray(), tunnel.optString("idle_note")))
        val decision = TariffDecision.forRoute(tunnel, tier, node)
        page.addView(text(when (decision) {
            TariffDecision.Action.CONSENT -> "Тариф не включён"
            TariffDecision.Action.SELECT -> "Тариф не подходит к серверу «${route?.let(::routeName).orEmpty()}»"
            TariffDecision.Action.CONNECT -> "Тариф действует: $tier"
        }, 16f, H2Style.white))
        val error = text("", 14f, H2Style.red)
        page.addView(error)
        lateinit var screen: PageScreen
        // After any change the page closes and opens again with fresh account data; screen is
        // assigned before any button can be pressed.
        fun change(action: String, data: JSONObject) =
            background({ TunnelAccount.portal(this, action, data) }, { screen.dismiss(); openTariff() }, { error.text = it })
        // An active tariff offers stopping; otherwise enabling is offered only when a route exists
        // to give its tier and node.
        if (decision == TariffDecision.Action.CONNECT) page.addView(button("Остановить тариф", "tariff-stop") { change("tariff-stop", JSONObject()) })
        else if (route != null) page.addView(button("Включить тариф", "tariff-select") {
            change("tariff-select", JSONObject().put("tier", tier).put("node", node))
        })
        screen = PageScreen.Builder(this).setTitle("Тариф").setView(scroll(page)).show()
    }

    private fun openDevices() {
        val list = column()
        fun load(): Unit = background({
            // The access settings are optional: their failure becomes null, while a failed device
            // list fails the whole load.
            val access = runCatching { TunnelAccount.portal(this, "access-settings", JSONObject()) }.getOrNull()
            TunnelAccount.portal(this, "devices-list", DeviceGroups.context(this)) to access
        }, { (answer, access) ->
            devices = answer.optJSONArray("devices") ?: JSONArray()
            // Without server_now the device's own clock, in seconds, is used for the last-byte
            // age.
            val now = answer.optLong("server_now", System.currentTimeMillis() / 1000)
            list.removeAllViews()
            for (group in DeviceGroups.groups((0 until devices.length()).map(devices::getJSONObject), access)) {
                list.addView(text(group.title, 16f, H2Style.accent))
                // Each device is one button of name, Tube label, traffic and last-byte age joined
                // by newlines; a change on its page reloads this list.
                for (device in group.devices) list.addView(button(listOf(device.optString("name"), DeviceGroups.tubeLabel(device),
                    DeviceTraffic.line(device.optJSONObject("traffic")), DeviceTraffic.lastByte(device.optLong("last_byte_at"), now),
                ).joinToString("\n"), "device") { openDevice(device, ::load) })
            }
        }, { list.addView(text(it, 14f, H2Style.red)) })
        load()
        PageScreen.Builder(this).setTitle("Устройства").setView(scroll(list)).show()
    }

    /** One device's page: what device-manage, device-power-set and device-tube-set do to it; [changed] follows a change. */
    private fun openDevice(device: JSONObject, changed: () -> Unit) {
        val id = device.getString("id")
        val error = text("", 14f, H2Style.red)
        lateinit var screen: PageScreen
        // Each button sends its action with device_id added and, on success, closes this page and
        // calls changed.
        fun act(label: String, tag: String, action: String, data: JSONObject) = button(label, tag) {
            background({ TunnelAccount.portal(this, action, data.put("device_id", id)) }, { screen.dismiss(); changed() }, { error.text = it })
        }
        val blocked = device.optString("state") == "blocked"
        // power counts as on when the field is missing, so its button then offers turning off.
        val power = device.optBoolean("power", true)
        val tube = device.optBoolean("tube_enabled")
        val page = column()
        page.addView(text(DeviceTraffic.line(device.optJSONObject("traffic")), 14f, H2Style.muted))
        page.addView(error)
        page.addView(act(if (blocked) "Разблокировать" else "Заблокировать", "device-block", "device-manage",
            JSONObject().put("action", if (blocked) "unblock" else "block")))
        page.addView(act(if (power) "Выключить" else "Включить", "device-power", "device-power-set", JSONObject().put("enabled", !power)))
        page.addView(act(if (tube) "Выключить Tube" else "Включить Tube", "device-tube", "device-tube-set", JSONObject().put("enabled", !tube)))
        page.addView(act("Удалить", "device-delete", "device-manage", JSONObject().put("action", "delete")))
        screen = PageScreen.Builder(this).setTitle("Устройство · " + device.optString("name")).setView(scroll(page)).show()
    }

    private fun openLimit() {
        val state = text("", 14f, H2Style.muted)
        val input = input("limit-input", "Без ограничения").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        fun show(access: JSONObject) {
            // A missing or null maximum means no limit: the field is left empty and the state says
            // none is set.
            val maximum = if (access.isNull("maximum")) "" else access.optInt("maximum").toString()
            state.text = if (maximum.isEmpty()) "Лимит не задан" else "Не больше $maximum устройств"
            input.setText(maximum)
        }
        fun send(data: JSONObject) = background({ TunnelAccount.portal(this, "access-settings", data) }, ::show) { state.text = it }
        val page = column()
        listOf(state, input).forEach(page::addView)
        page.addView(button("Сохранить", "limit-save") {
            // A blank or non-numeric entry is sent as JSON null, clearing the limit; "5" is sent
            // as 5.
            send(JSONObject().put("maximum", input.text.toString().trim().toIntOrNull() ?: JSONObject.NULL))
        })
        // An empty request reads the current settings to fill the page.
        send(JSONObject())
        PageScreen.Builder(this).setTitle("Лимит устройств").setView(scroll(page)).show()
    }

    // Routing: apps, sites, Tube

    private fun appsTitle() = AppRouting.load(this).let { "Приложения: ${it.title()} · ${it.summary(this)}" }

    /** What TunnelService reads only at connect: the apps, the direct sites and the Tube route. */
    private fun routing() = listOf(AppRouting.load(this).toString(), DirectSiteStore.load(this).sorted().toString(),
        YouTubeAccess.configuration(this)?.let(YouTubeAccess::routing).orEmpty())

    /** A running tunnel connects again when what it read at connect has changed since [before]. */
    private fun reconnect(before: List<String>) {
        // The apps button title is refreshed even when nothing changed.
        appsButton.text = appsTitle()
        // A stopped tunnel reads the new routing on its next connect, so only a running one
        // restarts.
        if (TunnelService.running && routing() != before) startTunnel()
    }

    private fun openApps(saved: Bundle?) {
        lateinit var screen: PageScreen
        // Routing is captured when the page opens, so saving compares against that.
        val before = routing()
        val panel = AppRoutingPanel(this, saved, { screen.cancel() }, { openSites() }) { config ->
            AppRouting.save(this, config)
            screen.dismiss()
            reconnect(before)
        }
        appsPanel = panel
        // Installed apps load in the background; a failure is reported to the panel.
        background({ AppRouting.applications(this) }, panel::setApps) { panel.loadFailed() }
        screen = PageScreen.Builder(this).setTitle("Прокси по приложениям").setView(panel).create()
        screen.setOnDismissListener { appsPanel = null }
        screen.show()
        // On TV the panel takes focus after the page is shown.
        if (TvMode.enabled(this)) panel.focusForTv()
    }

    private fun openSites(add: Boolean = false) {
        val list = column()
        fun render() {
            list.removeAllViews()
            val sites = DirectSiteStore.load(this).sorted()
            if (sites.isEmpty()) list.addView(text("Сайтов пока нет", 16f, H2Style.muted))
            for (site in sites) list.addView(row(text(site, 16f, H2Style.white),
                button("Изменить", "site-edit") { openSiteAdd(site, ::render) },
                button("Удалить", "site-delete") {
                    // Routing is captured before the removal so reconnect can see the change.
                    val before = routing()
                    DirectSiteStore.replace(this, site, null)
                    render()
                    reconnect(before)
                }))
        }
        render()
        PageScreen.Builder(this).setTitle("Сайты в обход VPN").setView(scroll(list))
            .setPositiveButton("Добавить сайт") { _, _ -> openSiteAdd(null, ::render) }.show()
        // With add, the add page opens on top of the list at once.
        if (add) openSiteAdd(null, ::render)
    }

    /** Adds a site, or replaces [previous]; [changed] follows a save. */
    private fun openSiteAdd(previous: String?, changed: () -> Unit) {
        val page = column()
        val input = input("site-input", "Адрес сайта").apply { setText(previous.orEmpty()) }
        val error = text("", 14f, H2Style.red)
        lateinit var screen: PageScreen
        page.addView(input)
        page.addView(error)
        page.addView(button("Сохранить", "site-save") {
            // A rejected address throws inside report, so the page stays open with the error; a
            // null previous adds rather than replaces.
            report(error) {
                val before = routing()
                DirectSiteStore.replace(this, previous, input.text.toString())
                screen.dismiss()
                changed()
                reconnect(before)
            }
        })
        screen = PageScreen.Builder(this).setTitle("Добавить сайт").setView(page).show()
    }

    private fun openYouTube() {
        val state = text("Проверяю Tube…", 14f, H2Style.muted)
        val toggle = Switch(this).apply {
            tag = "youtube-switch"
            text = "Tube на этом устройстве"
            setTextColor(H2Style.white)
            isEnabled = false
        }
        // The last server reply; its flags decide whether a switch-on goes to the owner instead.
        var status = JSONObject()
        fun show(result: JSONObject) {
            status = result
            toggle.isChecked = result.optBoolean("enabled")
            toggle.isEnabled = true
            state.text = when {
                result.optBoolean("enabled") -> "Tube включён: YouTube и RuTube идут своим маршрутом"
                // available counts as true when it is missing.
                result.optBoolean("available", true) -> "Tube выключен"
                else -> "Tube включает владелец кабинета: отправьте ему запрос"
            }
        }
        toggle.setOnClickListener {
            val enabled = toggle.isChecked
            // The tap already flipped the switch; it is set back and changes only when the
            // server's reply arrives through show.
            toggle.isChecked = !enabled
            // A device that may not switch Tube itself asks the owner.
            if (enabled && !status.optBoolean("available", true)) return@setOnClickListener TubeRequests.ask(this, status.optBoolean("requests_allowed", true))
            toggle.isEnabled = false
            val before = routing()
            // The server's answer is saved before show and reconnect run.
            background({ YouTubeAccess.request(this, enabled).also { YouTubeAccess.save(this, it, true) } }, {
                show(it)
                reconnect(before)
            }) { state.text = it; toggle.isEnabled = true }
        }
        // A null request only reads the current state; the switch stays disabled until it answers.
        background({ YouTubeAccess.request(this, null) }, ::show) { state.text = it }
        val page = column()
        page.addView(toggle)
        page.addView(state)
        val screen = PageScreen.Builder(this).setTitle("YouTube и RuTube").setView(scroll(page)).create()
        // An owner's device fetches what its users ask for and answers it while the page is open.
        val inbox = object : Runnable {
            override fun run() {
                if (!screen.isShowing) return
                TubeRequests.show(this@MainActivity)
                handler.postDelayed(this, 1_000)
            }
        }
        // Only an owner starts the inbox loop, which stops once the page is no longer showing.
        if (ClientRole.owner(this)) {
            TubePushService.refresh(this)
            handler.post(inbox)
        }
        screen.show()
    }

    // Routes

    private fun routes(): List<JSONObject> {
        // Servers come from the subscription profiles; favourites go first, and the stable sort
        // keeps the profile order within each group.
        val servers = Subscriptions.profiles(this).optJSONArray("servers") ?: JSONArray()
        val favorites = favorites()
        return (0 until servers.length()).map(servers::getJSONObject)
            .sortedWith(FavoritesFirst((0 until favorites.length()).map(favorites::getString).toSet()))
    }

    private fun favorites(): JSONArray = Subscriptions.active(this)?.optJSONArray("favorite_routes") ?: JSONArray()

    /**
     * Falls back from name to node to id, so a route with only an id shows its id.
     */
    private fun routeName(route: JSONObject) =
        route.optString("name").ifEmpty { route.optString("node").ifEmpty { route.optString("id") } }

    /** The chosen route, or the first one while none is chosen. */
    private fun selectedRoute(): JSONObject? = routes().let { routes ->
        routes.firstOrNull { it.optString("id") == Subscriptions.selected(this) } ?: routes.firstOrNull()
    }

    private fun routeTitle() = "Сервер: " + (selectedRoute()?.let(::routeName) ?: "не выбран")

    private fun openServers() {
        val list = column()
        val gate = UiRefreshGate()
        lateinit var screen: PageScreen
        fun render() {
            // Rebuilt only when route health, the selection or the favourites changed since the
            // last render.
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
                // Hidden outranks retrying, which outranks verified.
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
                        // The id is removed and appended again only if it was not a favourite:
                        // ["a","b"] with b toggled gives ["a"], with c gives ["a","b","c"].
                        Subscriptions.active(this)?.let { entry ->
                            val next = (0 until favorites.length()).map(favorites::getString).filter { it != id }
                            Subscriptions.put(this, entry.put("favorite_routes", JSONArray(if (favorite) next else next + id)))
                        }
                        render()
                    },
                ))
            }
        }
        // Each second while the page shows, the health monitor advances and the list redraws if
        // the gate allows.
        val poll = object : Runnable {
            override fun run() {
                if (!screen.isShowing) return
                RouteHealthMonitor.tick(this@MainActivity)
                render()
                handler.postDelayed(this, 1_000)
            }
        }
        screen = PageScreen.Builder(this).setTitle("Серверы").setView(scroll(list)).create()
        // RouteHealthMonitor.refresh is called and polling starts when the page is shown.
        screen.setOnShowListener { RouteHealthMonitor.refresh(this); handler.post(poll) }
        screen.show()
        // Rendered straight after show, without waiting for the first poll.
        render()
    }

    // Helpers

    /** Runs [action] off the UI thread, then [done] with its result or [failed] with its message. */
    private fun <T> background(action: () -> T, done: (T) -> Unit, failed: (String) -> Unit) {
        // Queued on the single worker, so tasks never overlap and run in the order submitted.
        work.execute {
            val result = runCatching(action)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // Failures reach failed as text through AppText.status, with a default when the
                // throwable has no message.
                result.fold(done) { failed(AppText.status(it.message ?: "Ошибка")) }
            }
        }
    }

    /** Support's control session keeps the app from leaving for another app; [note] shows why. */
    private fun leaveBlocked(note: TextView): Boolean =
        AppAssist.blockExternalAction().also { if (it) note.text = AppAssist.payload().optString("note") }

    private fun report(error: TextView, action: () -> Unit) {
        // Runs action on the calling thread and catches only Exception, showing it on the given
        // view.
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

    private fun input(tag: String, hint: String) = EditText(this).apply {
        this.tag = tag
        this.hint = hint
        H2Style.input(this)
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /** The first view takes the room that is left, or with [even] every view takes an equal share. */
    private fun row(vararg views: View, even: Boolean = false) = LinearLayout(this).apply {
        // For example row(a, b) gives a weight 1 at zero width and b its wrapped width; with even
        // both get weight 1.
        views.forEachIndexed { index, view ->
            val wide = even || index == 0
            addView(view, LinearLayout.LayoutParams(if (wide) 0 else -2, -2, if (wide) 1f else 0f))
        }
    }

    private fun scroll(view: View) = ScrollView(this).apply { addView(view) }

    /**
     * Request codes for results and permissions must differ so each result is routed; APP_ROUTING
     * is the saved-state key.
     */
    private companion object {
        const val VPN_CONSENT = 1
        const val PAYMENT = 2
        const val APP_ROUTING = "app-routing"
        const val PC_QR = 3
    }
}
