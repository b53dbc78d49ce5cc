/*
 * Downloads an APK into target with resume support, and keeps it only once it matches the expected
 * byte size and lowercase hex SHA-256. Bytes build up in a sibling file named after target plus
 * ".part". An existing partial is resumed with an HTTP Range request, and only a partial whose
 * hash matches is renamed onto target. progress receives the byte count written so far, and
 * verifying is called just before each hash of the partial file. Failures surface as IOException:
 * an interrupted transfer keeps the partial for a later call, while a size overflow or hash
 * mismatch deletes it.
 */
package app.most.phone

import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import okhttp3.OkHttpClient
import okhttp3.Request

object ApkDownload {
    fun download(
        target: File,
        url: String,
        size: Long,
        sha: String,
        client: OkHttpClient,
        progress: Consumer<Long>,
        verifying: () -> Unit,
    ): File {
        val parent = target.parentFile ?: throw IOException("Нет каталога обновления")
        if (!parent.isDirectory && !parent.mkdirs()) throw IOException("Нет места для обновления")

        // A target that already has the right size and hash is returned without any request and
        // without calling verifying; anything else at that path is removed.
        if (target.isFile && target.length() == size && digest(target) == sha) return target
        if (target.exists() && !target.delete()) {
            throw IOException("Не удалось заменить повреждённый APK")
        }

        val partial = File(parent, target.name + ".part")
        // A partial longer than size cannot be a prefix of the APK, so it is dropped and the
        // download starts from zero.
        if (partial.length() > size) partial.delete()
        var offset = partial.length()
        // A partial of exactly size needs no request; if its hash fails it is discarded and
        // fetched again from the start.
        if (offset == size) {
            verifying()
            if (digest(partial) == sha) {
                if (!partial.renameTo(target)) {
                    throw IOException("Не удалось сохранить обновление")
                }
                return target
            }
            partial.delete()
            offset = 0L
        }
        progress.accept(offset)

        // Identity encoding keeps transferred bytes equal to file bytes, so offsets and
        // contentLength line up. Example: size 1000 with 400 bytes on disk sends bytes=400-.
        val request = Request.Builder().url(url).header("Accept-Encoding", "identity")
            .apply { if (offset > 0) header("Range", "bytes=$offset-") }
            .build()
        // A zero call timeout removes the overall time limit for this call only, so a long
        // download is not cut off.
        client.newBuilder().callTimeout(0, TimeUnit.SECONDS).build()
            .newCall(request).execute().use { response ->
                val body = response.body ?: throw IOException("Сервер загрузки не ответил")
                if (response.code == 206) {
                    val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)")
                        .matchEntire(response.header("Content-Range").orEmpty())
                    // Continuing the example, the only accepted header is bytes 400-999/1000. A
                    // missing or malformed header gives a null match, and every comparison then
                    // fails and throws.
                    if (range?.groupValues?.get(1)?.toLongOrNull() != offset ||
                        range?.groupValues?.get(2)?.toLongOrNull() != size - 1 ||
                        range?.groupValues?.get(3)?.toLongOrNull() != size
                    ) {
                        throw IOException("Сервер вернул неверный диапазон APK")
                    }
                } else if (response.code == 200) {
                    // A full response restarts at zero, and the stream below then opens without
                    // append, overwriting the partial.
                    offset = 0
                } else {
                    throw IOException("Сервер загрузки вернул ошибку (${response.code})")
                }
                val declared = body.contentLength()
                if (declared != -1L && declared != size - offset) {
                    throw IOException("Размер APK на сервере не совпадает с обновлением")
                }
                body.byteStream().use { input ->
                    FileOutputStream(partial, offset > 0).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        // Starting at zero makes the first chunk report at once. Later reports
                        // come at least 200 ms apart, plus a final one on reaching size.
                        var reported = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            offset += count
                            if (offset > size) {
                                partial.delete()
                                throw IOException("APK превышает ожидаемый размер")
                            }
                            output.write(buffer, 0, count)
                            val now = SystemClock.elapsedRealtime()
                            if (now - reported >= 200 || offset == size) {
                                progress.accept(offset)
                                reported = now
                            }
                        }
                        // Flushes the written bytes to storage before the partial is
                        // length-checked and hashed.
                        output.fd.sync()
                    }
                }
                // A short body leaves the partial in place, so the next call resumes from its
                // length.
                if (offset != size) {
                    throw IOException(
                        "Загрузка прервана. Скачанная часть сохранена для продолжения.",
                    )
                }
            }

        verifying()
        if (digest(partial) != sha) {
            partial.delete()
            throw IOException("APK повреждён. Повторите скачивание.")
        }
        if (!partial.renameTo(target)) {
            throw IOException("Не удалось сохранить обновление")
        }
        return target
    }

    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Produces two lowercase hex digits per byte, 64 characters in all, so sha must use the
        // same form to compare equal.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
