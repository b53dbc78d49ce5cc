/*
 * Builds a file name for a downloaded attachment and copies a response body to an output stream,
 * keeping it within 512 MiB and checking that the body is complete. It also exposes one shared
 * single-thread executor, so work submitted to it runs one at a time.
 */
package app.most.phone

import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SupportFile {
    private const val MAX_BYTES = 512L * 1024 * 1024
    @JvmField val downloadWorker: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmStatic fun name(item: JSONObject): String {
        val attachment = item.optJSONObject("attachment") ?: JSONObject()
        // Keeps only the last path segment, replaces control and reserved characters with "_",
        // cuts it to 160 characters and trims dots and spaces. The literal "null" is rejected as
        // well.
        val safe = attachment.optString("file_name").substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[\\p{Cntrl}<>:\"|?*]"), "_").take(160).trim().trim('.')
        if (safe.isNotEmpty() && safe != "null") return safe
        val ext = when (attachment.optString("kind")) {
            "photo" -> "jpg"; "voice" -> "ogg"; "video" -> "mp4"; "sticker" -> "webp"
            "video_note" -> "mp4"; "audio" -> "mp3"; "animation" -> "mp4"; else -> "bin"
        }
        // Fallback name from the item id and attachment kind, for example a photo with id 42 gives
        // "H2-42.jpg".
        return "H2-${item.optLong("id")}.$ext"
    }
    @JvmStatic fun copy(body: ResponseBody, output: OutputStream) {
        // A declared length over the cap fails at once. An unknown length (-1) is checked only
        // while streaming.
        if (body.contentLength() > MAX_BYTES) throw IOException("Можно скачать вложение до 512 МБ")
        var total = 0L
        body.byteStream().use { input -> val buffer = ByteArray(64 * 1024)
            while (true) { val read = input.read(buffer); if (read == -1) break
                total += read; if (total > MAX_BYTES) throw IOException("Можно скачать вложение до 512 МБ")
                output.write(buffer, 0, read) } }
        // When the length is known, any shortfall means the stream ended early.
        if (body.contentLength() >= 0 && total != body.contentLength()) throw IOException("Загрузка прервана. Повторите попытку")
        output.flush()
    }
}
