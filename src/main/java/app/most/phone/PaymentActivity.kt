/*
 * Hosts a payment checkout in one of two ways: on phones it loads a checked checkout link in an
 * embedded WebView, and in TV mode it shows a TvPaymentScreen and polls the payment status itself.
 * checkout decides which links either path may load. On TV, showTvPayment sets the order, scope
 * and terminal state. onResume then posts tvPoll, and checkTvPayment runs one portal request on
 * the single-thread worker and posts the result back to the main handler. That result either
 * finishes the activity, stops through stopTvPayment, or schedules the next poll. onPause and
 * onDestroy cancel pending polls, and the tv flags are only changed on the main thread.
 */
package app.most.phone

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

class PaymentActivity : Activity() {
    private lateinit var status: TextView
    private var browser: WebView? = null
    /**
     * Set on a main-frame load error so that onPageFinished does not overwrite the error text.
     */
    private var failed = false
    private var tvScreen: TvPaymentScreen? = null
    private var tvWorker: ExecutorService? = null
    private val handler = Handler(Looper.getMainLooper())
    private var tvOrder = ""
    private var tvScope = ""
    /**
     * Once true, checkTvPayment does nothing more; set for missing inputs, a credited payment or
     * stopTvPayment.
     */
    private var tvTerminal = false
    /**
     * Prevents overlapping status requests, since a manual check and a scheduled poll can both
     * reach checkTvPayment.
     */
    private var tvChecking = false
    /**
     * True only between onResume and onPause, so results that arrive while paused do not
     * reschedule polling.
     */
    private var tvActive = false
    /**
     * A single Runnable instance lets removeCallbacks cancel a scheduled poll before an immediate
     * check or a stop.
     */
    private val tvPoll = Runnable { checkTvPayment() }

    companion object {
        @JvmStatic
        fun checkout(value: String): Boolean {
            return try {
                val uri = Uri.parse(value)
                val host = uri.host
                "https" == uri.scheme && host != null &&
                    uri.userInfo == null &&
                    (uri.port == -1 || uri.port == 443) &&
                    (host == "yoomoney.ru" || host.endsWith(".yoomoney.ru") ||
                        host == "yookassa.ru" || host.endsWith(".yookassa.ru"))
            } catch (_: Exception) {
                false
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // The TV path returns before any WebView exists, so browser stays null, which onDestroy
        // allows for.
        if (TvMode.enabled(this)) {
            showTvPayment()
            return
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(H2Style.bg)
        }
        root.addView(Button(this).apply {
            text = "Вернуться в H2"
            isAllCaps = false
            H2Style.button(this, true)
            onAction { finish() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        status = TextView(this).apply {
            setTextColor(H2Style.white)
            setPadding(16, 8, 16, 8)
            text = "Оплата через ЮKassa · зачисление проверится автоматически"
        }
        root.addView(status)
        intent.getStringExtra("fee_notice")?.takeIf { it.isNotEmpty() }?.let {
            root.addView(TextView(this).apply {
                text = it
                setTextColor(H2Style.white)
                setPadding(16, 8, 16, 8)
            })
        }
        browser = WebView(this)
        // Zero height with weight 1 gives the WebView all the space below the button and the
        // texts.
        root.addView(browser, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        setContentView(root)
        browser!!.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false)
        browser!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations are left to the WebView; only top-level navigations are
                // filtered.
                if (!request.isForMainFrame) return false
                val url = request.url
                val scheme = url.scheme
                // The return page closes the activity instead of loading.
                if ("https" == scheme && "portal.example" == url.host && "/payment/return" == url.path) {
                    finish()
                    return true
                }
                // Other https pages stay in the WebView, and http without a user gesture is
                // dropped silently.
                if ("https" == scheme) return false
                if (!request.hasGesture() && "http" == scheme) return true
                try {
                    val external = if ("intent" == scheme) {
                        Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME)
                    } else {
                        Intent(Intent.ACTION_VIEW, url)
                    }
                    // Clearing the component and selector and adding BROWSABLE means the intent
                    // resolves only to a browsable handler for its data.
                    external.component = null
                    external.selector = null
                    external.addCategory(Intent.CATEGORY_BROWSABLE)
                    // Rejects intents with no data or with a listed scheme, and the catch then
                    // shows the bank-app message. For example, a tapped http link or an intent:
                    // link whose data is http ends here.
                    if (external.data == null || external.data!!.scheme in
                        listOf("file", "content", "javascript", "data", "http")) {
                        throw IllegalArgumentException()
                    }
                    startActivity(external)
                } catch (_: Exception) {
                    status.text = "Не удалось открыть приложение банка. " +
                        "Выберите другой способ оплаты."
                }
                // Every non-https main-frame navigation is consumed, whether or not an app opened.
                return true
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Subresource failures are ignored; only a failed main page marks the payment page
                // as unavailable.
                if (request.isForMainFrame) {
                    failed = true
                    status.text =
                        "Страница оплаты недоступна. Вернитесь в H2 и повторите открытие этого платежа."
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!failed) {
                    status.text = "После оплаты вернитесь в H2: приложение проверит зачисление."
                }
            }
        }
        val url = intent.getStringExtra("url").orEmpty()
        // An invalid link leaves the WebView blank and shows only the message.
        if (!checkout(url)) {
            status.text = "Некорректная ссылка платёжного сервиса"
            return
        }
        browser!!.loadUrl(url)
    }

    @SuppressLint("SetTextI18n")
    private fun showTvPayment() {
        val url = intent.getStringExtra("url").orEmpty()
        val safe = checkout(url)
        tvOrder = intent.getStringExtra("order_id").orEmpty()
        tvScope = intent.getStringExtra("account_scope").orEmpty()
        // An unsafe link is passed as null so the screen gets no link. The last callback cancels
        // any scheduled poll and checks at once.
        tvScreen = TvPaymentScreen(
            this,
            url.takeIf { safe },
            intent.getStringExtra("amount").orEmpty(),
            { finish() },
            { handler.removeCallbacks(tvPoll); checkTvPayment() }
        )
        tvScreen!!.showFeeNotice(intent.getStringExtra("fee_notice").orEmpty())
        // status now points at the screen's own text view, so the shared status code writes to the
        // TV screen.
        status = tvScreen!!.status
        setContentView(tvScreen)
        // Missing order or scope makes the screen terminal, with the button disabled and no worker
        // created. checkTvPayment depends on this because it returns before using tvWorker when
        // terminal.
        tvTerminal = !safe || tvOrder.isEmpty() || tvScope.isEmpty()
        if (!safe) {
            status.text = "Некорректная ссылка платёжного сервиса"
        } else if (tvTerminal) {
            status.text = "После оплаты вернитесь в H2 для проверки баланса."
        }
        tvScreen!!.checkButton.isEnabled = !tvTerminal
        if (!tvTerminal) {
            tvWorker = Executors.newSingleThreadExecutor()
        }
    }

    private fun checkTvPayment() {
        if (!tvActive || tvTerminal || tvChecking) return
        // A scope that differs from the current subscription means another account is active, so
        // polling stops.
        if (tvScope != TunnelAccount.portalSubscription(this)) {
            stopTvPayment("Аккаунт изменился. Откройте пополнение заново.")
            return
        }
        tvChecking = true
        tvScreen!!.checkButton.isEnabled = false
        status.text = "Проверяю оплату…"
        val app = applicationContext
        val worker = tvWorker!!
        worker.execute {
            var payment: JSONObject? = null
            try {
                val found = TunnelAccount.portal(
                    app,
                    "payment-status",
                    JSONObject().put("order_id", tvOrder),
                    tvScope
                ).optJSONObject("payment")
                // A payment whose id differs from the order is treated as unknown, the same as a
                // failed request.
                payment = if (found?.optString("id") == tvOrder) found else null
            } catch (_: Exception) {
                payment = null
            }
            val resolved = payment
            // tvChecking is cleared first, so a later poll can run even if this result is dropped
            // because the activity is paused or closing.
            handler.post {
                tvChecking = false
                if (!tvActive || isFinishing || isDestroyed) return@post
                if (tvScope != TunnelAccount.portalSubscription(this)) {
                    stopTvPayment("Аккаунт изменился. Откройте пополнение заново.")
                    return@post
                }
                // Only a credited payment returns RESULT_OK.
                if (resolved?.optBoolean("credited") == true) {
                    tvTerminal = true
                    setResult(RESULT_OK)
                    finish()
                    return@post
                }
                val paymentStatus = resolved?.optString("status")
                // Cancellation, failure and "attention" stop polling. Any other state re-enables
                // the button and polls again after 5 seconds. For example, "succeeded" without
                // credited shows the waiting-for-credit text and keeps polling.
                when {
                    paymentStatus in listOf("canceled", "failed") -> {
                        stopTvPayment("Платёж отменён. Вернитесь и создайте новый.")
                    }
                    resolved?.optString("status") == "attention" -> {
                        stopTvPayment("Платёж на проверке. Вернитесь в H2 для проверки баланса.")
                    }
                    else -> {
                        status.text = when {
                            resolved == null ->
                                "Не удалось проверить статус. Повторю автоматически."
                            resolved.optString("status") == "succeeded" ->
                                "Оплата получена. Ожидаю зачисление…"
                            else -> "Ожидаю оплату · проверяю автоматически"
                        }
                        tvScreen!!.checkButton.isEnabled = true
                        handler.postDelayed(tvPoll, 5_000)
                    }
                }
            }
        }
    }

    private fun stopTvPayment(message: String) {
        // Makes the screen final, removes the QR and moves focus to the view tagged
        // "payment-back".
        tvTerminal = true
        handler.removeCallbacks(tvPoll)
        tvScreen!!.hideQr()
        tvScreen!!.checkButton.isEnabled = false
        status.text = message
        findViewById<View>(android.R.id.content)!!.findViewWithTag<View>("payment-back").requestFocus()
    }

    override fun onResume() {
        super.onResume()
        if (TvMode.enabled(this)) {
            tvActive = true
            // Each resume starts a check at once, and checkTvPayment ignores it when the screen is
            // terminal or a check is running.
            handler.post(tvPoll)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Remote keys go to the TV screen first, and only unhandled ones fall through.
        if (TvMode.enabled(this) && tvScreen?.handleRemoteKey(event) == true) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        tvActive = false
        handler.removeCallbacks(tvPoll)
        super.onPause()
    }

    override fun onDestroy() {
        tvActive = false
        // Drops pending polls and result posts, and shutdownNow interrupts any running request.
        handler.removeCallbacksAndMessages(null)
        tvWorker?.shutdownNow()
        browser?.apply {
            stopLoading()
            destroy()
        }
        super.onDestroy()
    }
}
