package app.most.phone

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray

/** The launcher: hosts the app's pages, starting with the connection page. */
class MainActivity : Activity() {
    var subscriptionsButton: View? = null
        private set
    private lateinit var root: FrameLayout
    private lateinit var status: TextView
    private var devices = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { setBackgroundColor(H2Style.bg) }
        val connection = MainActivityOnCreate12(this, 0).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        connection.addView(text("H2·VPN", 24f, H2Style.white))
        status = text(TunnelService.connection.title(), 16f, H2Style.muted)
        connection.addView(status)
        subscriptionsButton = Button(this).apply {
            text = "Подписки"
            tag = "subscriptions"
            H2Style.button(this)
        }
        connection.addView(subscriptionsButton)
        root.addView(connection)
        setContentView(root)
    }

    fun dp(value: Int): Int = H2Style.dp(this, value)

    fun compactConnection(compact: Boolean) {
        status.visibility = if (compact) View.GONE else View.VISIBLE
    }

    fun compactWallet(compact: Boolean) = Unit

    fun showTrial24Message(message: String) {
        PageScreen.Builder(this).setTitle("Пробный доступ").setMessage(message)
            .setPositiveButton("Понятно", null).show()
    }

    fun assistViewDevices(): JSONArray = devices

    fun assistOpenView(screen: String, target: String) {
        if (screen == "back") PageScreen.back(this)
    }

    private fun text(value: String, size: Float, color: Int) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
    }
}
