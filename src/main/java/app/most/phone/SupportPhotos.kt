/*
 * Shows photo attachments from support chat items. add places an image view and a button in a row,
 * then starts loadPhoto. loadPhoto uses one background thread to download the attachment into a
 * cache file, writing it to a pending file first and renaming it into place. It then decodes a
 * downsampled bitmap and, on the UI thread, either shows the bitmap or offers a retry. The decoded
 * bitmap is shared through an AtomicReference: once it is set, the button opens a dialog with the
 * photo; until then, the button reloads. Results are dropped if the activity is closing or the
 * portal subscription changed in the meantime.
 */
package app.most.phone

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmStatic
import org.json.JSONObject

internal object SupportPhotos {
    /**
     * A single thread runs downloads and decodes one at a time, in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun isPhoto(item: JSONObject): Boolean {
        // An item without an attachment object is never a photo. Either the "photo" kind or one of
        // the listed MIME types is enough.
        val attachment = item.optJSONObject("attachment") ?: return false
        val mime = attachment.optString("mime_type")
        return attachment.optString("kind") == "photo" ||
            mime in setOf("image/jpeg", "image/png", "image/webp", "image/gif", "image/bmp")
    }

    @JvmStatic
    @Throws(IOException::class)
    fun decode(path: File): Bitmap {
        // Missing paths, directories and files over 20,971,520 bytes are rejected before any
        // decoding.
        if (!path.isFile || path.length() > 20_971_520L) throw IOException("Фото недоступно")
        // This bounds-only pass reads the header's size and MIME type without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path.path, bounds)
        // The pixel count is capped at 16,000,000, and the MIME set is checked against the file
        // header itself, not the type the item claims.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
            bounds.outWidth.toLong() * bounds.outHeight > 16_000_000L ||
            bounds.outMimeType !in setOf(
                "image/jpeg", "image/png", "image/webp", "image/gif", "image/bmp",
            )
        ) throw IOException("Неверный размер или формат фото")
        val options = BitmapFactory.Options()
        // The sample size doubles until both sides fit within 1,400 x 1,100, and the default of 0
        // counts as 1. For example, a 4000x3000 image is tried at 1, then 2 (2000 is still over
        // 1,400), then 4, which gives 1000x750 and stops.
        while (bounds.outWidth / options.inSampleSize.coerceAtLeast(1) > 1_400 ||
            bounds.outHeight / options.inSampleSize.coerceAtLeast(1) > 1_100
        ) options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
        return BitmapFactory.decodeFile(path.path, options)
            ?: throw IOException("Не удалось прочитать фото")
    }

    @JvmStatic
    fun add(activity: Activity, row: LinearLayout, item: JSONObject, save: () -> Unit) {
        val subscription = TunnelAccount.portalSubscription(activity)
        val cacheDirectory = File(activity.cacheDir, "support-images").apply { mkdirs() }
        // The cache name combines the subscription and the item id, so different subscriptions
        // never share a cached file.
        val file = File(cacheDirectory, "${Subscriptions.id("$subscription:${item.optLong("id")}")}.image")
        val image = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Фото из поддержки"
        }
        // The width of -1 is MATCH_PARENT.
        row.addView(image, LinearLayout.LayoutParams(-1, H2Style.dp(activity, 170)))
        val button = Button(activity).apply {
            tag = "support-photo-${item.optLong("id")}"
            text = "Загружаю фото…"
            H2Style.button(this)
        }
        row.addView(button, LinearLayout.LayoutParams(-1, H2Style.dp(activity, 46)))
        // This stays empty until a load succeeds. While it is empty, a button press retries the
        // load instead of opening the photo.
        val loaded = AtomicReference<Bitmap>()
        button.onAction {
            val full = loaded.get()
            if (full != null) {
                presentPhoto(loaded, activity, save)
            } else {
                loadPhoto(button, activity, file, item, subscription, loaded, image)
            }
        }
        // Loading starts right away, so the button is disabled until the first attempt finishes.
        loadPhoto(button, activity, file, item, subscription, loaded, image)
    }

    private fun presentPhoto(
        loaded: AtomicReference<Bitmap>,
        activity: Activity,
        save: () -> Unit,
    ) {
        // Nothing happens if no bitmap has been decoded yet.
        val full = loaded.get() ?: return
        val photo = ImageView(activity).apply {
            setImageBitmap(full)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
        }
        AppAssist.DialogBuilder(activity)
            .setTitle("Фото · Поддержка")
            .setView(photo)
            .setPositiveButton("Сохранить фото") { _, _ -> save() }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    private fun loadPhoto(
        button: Button,
        activity: Activity,
        file: File,
        item: JSONObject,
        subscription: String,
        loaded: AtomicReference<Bitmap>,
        image: ImageView,
    ) {
        // The button stays disabled until the UI-thread callback enables it again, so repeated
        // presses can't start overlapping loads.
        button.isEnabled = false
        worker.execute {
            val result = runCatching {
                // An existing cache file is reused with no download.
                if (!file.isFile) {
                    // Download into a side file first so a broken transfer never leaves a partial cache entry.
                    val download = File("${file.path}.pending")
                    try {
                        FileOutputStream(download).use { output ->
                            TunnelAccount.supportFile(
                                activity.applicationContext,
                                item.getLong("id"),
                                output,
                                subscription,
                            )
                        }
                        // If the rename or the transfer fails, the catch block deletes the pending
                        // file and rethrows, so runCatching records a failure.
                        if (!download.renameTo(file)) throw IOException("Не удалось сохранить фото")
                        download.delete()
                    } catch (error: Throwable) {
                        download.delete()
                        throw error
                    }
                }
                decode(file)
            }
            activity.runOnUiThread {
                // A result is ignored if the activity is closing or the subscription switched, so
                // one subscription's photo is never shown under another.
                if (activity.isFinishing || activity.isDestroyed ||
                    TunnelAccount.portalSubscription(activity) != subscription
                ) return@runOnUiThread
                button.isEnabled = true
                if (result.isSuccess) {
                    loaded.set(result.getOrThrow())
                    image.visibility = View.VISIBLE
                    image.setImageBitmap(loaded.get())
                    button.text = "Открыть фото"
                } else {
                    image.visibility = View.GONE
                    button.text = "Фото не загрузилось · повторить"
                    // Deleting the cache file means a retry downloads again, rather than decoding
                    // the same bad file once more.
                    file.delete()
                }
            }
        }
    }
}
