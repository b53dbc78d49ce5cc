/*
 * Drives MainActivity through startup under Robolectric on a fixed 411x891dp xxhdpi screen, then
 * captures what it drew. AndroidKeyStoreStandIn and StandInServer are set up before setup() runs
 * onCreate, whose start() already calls TunnelAccount. The drawn decor view goes to a PNG, and
 * texts() walks the same tree for the strings a user would see.
 */
package app.most.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import keystore.AndroidKeyStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.StandInServer

/**
 * Starts the app under Robolectric (its host here), with the stand-in server on loopback: opens
 * MainActivity, writes a PNG of its screen to target/start.png and prints the screen's visible
 * texts. Not a test; see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartExample {
    @Test fun start() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Sized from the decor view that setup() has laid out; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
        texts(root).forEach(::println)
    }

    /**
     * Walks depth-first in child order: a hidden view drops its whole subtree, and null or blank
     * texts are left out.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf(String::isNotBlank))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
