/*
 * Checks a remote JSON manifest for a newer build, downloads the APK into the app's private cache,
 * verifies it and hands it to the system installer. All shared state sits in this synchronized
 * object: the `checking` flag, the last published Progress and the observer callbacks. check()
 * starts a run on a single background thread, and every step of that run goes through publish(),
 * which replaces the state and replays it to the observers. Two SharedPreferences entries outlive
 * restarts: "latest" holds the newest valid manifest and "ready" holds the manifest whose APK
 * finished downloading. Callers use observe()/check() for continuous state or checkOnOpen() for a
 * debounced one-shot answer, then call install() or openBrowser().
 */
package app.most.phone

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdates {
    const val ORIGIN = "https://updates.example"

    @JvmField val MANIFEST_URL = ORIGIN + "/tunnel/latest.json"
    /**
     * Release rejects any manifest whose apkUrl is not exactly this prefix plus versionName plus
     * ".apk".
     */
    @JvmField val RELEASE_PREFIX = ORIGIN + "/tunnel/releases/H2-Tunnel-"
    @JvmField val SHARE_URL = ORIGIN + "/"
    /**
     * A single thread runs each queued check in submission order, and check() only submits while
     * `checking` is false, so two checks never run at once.
     */
    @JvmField val WORKER: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Redirects are not followed, so a 3xx reply reaches fetch() as an unsuccessful response and
     * is reported as an error.
     */
    private val HTTP = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * A call timeout of 0 removes the overall limit while keeping the inherited connect and read
     * timeouts, so a long but steady download is not cut off and a stalled one still fails.
     */
    private val DOWNLOAD_HTTP = HTTP.newBuilder()
        .callTimeout(0, TimeUnit.SECONDS)
        .build()
    private val observers = LinkedHashSet<Consumer<Progress>>()
    private var checking = false
    private var progress = Progress(Phase.IDLE, "Нажмите «Проверить обновление»", null)
    // A short monotonic debounce keeps repeated opens to one manifest request
    // while still allowing a later visit to check again.
    private var nextAutomaticCheck = 0L

    /**
     * A missing or unparsable "ready" entry, a Release that fails validation, or a failed package
     * lookup all end in the catch and return null. A missing APK has length 0, which never equals
     * a valid size of at least 100_000. Only the size is checked here, and check() rehashes the
     * file before relying on it.
     */
    private fun cachedRelease(context: Context): Release? {
        return try {
            val raw = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
                .getString("ready", "")!!
            val release = Release(JSONObject(raw))
            // Never resurrect an already-installed or unsupported update; the
            // APK file must still have the size from the manifest.
            val installed = context.packageManager
                .getPackageInfo(context.packageName, 0).versionCode
            if (release.newerThan(installed) && release.minSdk <= Build.VERSION.SDK_INT &&
                apkFile(context, release).length() == release.size
            ) release else null
        } catch (ignored: Throwable) {
            null
        }
    }

    /**
     * Returns the last stored manifest without any version or SDK filtering, so callers compare
     * versionCode themselves.
     */
    private fun latestRelease(context: Context): Release? {
        return try {
            val raw = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
                .getString("latest", "")!!
            Release(JSONObject(raw))
        } catch (ignored: Throwable) {
            null
        }
    }

    /** Ready only when compatible and the cached APK has the expected size. */
    @JvmStatic
    fun readyRelease(context: Context): Release? {
        return cachedRelease(context)
    }

    @JvmStatic
    @Synchronized
    fun snapshot(context: Context): Progress {
        // The order of checks sets priority: a running check, then a verified download, then a
        // newer known release that keeps an ERROR message, then a stale READY.
        if (checking) return progress
        val ready = cachedRelease(context)
        if (ready != null) return Progress(
            Phase.READY,
            readyMessage(context, ready),
            ready,
            100
        )
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val available = latestRelease(context)
        // If the downloaded file was deleted but "latest" is still newer, this branch returns IDLE
        // with the "found" text, so the branch below is reached only when no newer release is
        // known.
        if (available != null && available.newerThan(installed)) {
            return Progress(
                if (progress.phase == Phase.ERROR) Phase.ERROR else Phase.IDLE,
                if (progress.phase == Phase.ERROR) progress.message
                else "Обновление найдено. Нажмите «Проверить обновление», чтобы скачать.",
                available
            )
        }
        if (progress.phase == Phase.READY) {
            return Progress(
                Phase.IDLE,
                "Файл обновления удалён. Повторите скачивание.",
                null
            )
        }
        return progress
    }

    /** Registers a callback and replays the current state to it. */
    @JvmStatic
    @Synchronized
    fun observe(context: Context, callback: Consumer<Progress>) {
        // The callback is replayed while the lock is still held, so no publish() can slip between
        // registration and the first value.
        observers.add(callback)
        callback.accept(snapshot(context))
    }

    @Throws(PackageManager.NameNotFoundException::class)
    @JvmStatic
    fun versionText(context: Context, value: Progress): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        var text = "Версия " + info.versionName
        if (value.release != null && value.release.newerThan(info.versionCode)) {
            text += " — скоро обновится"
        } else if (value.phase == Phase.CURRENT) {
            text += " ✓ — самая новая"
        }
        return text
    }

    @JvmStatic
    fun readyMessage(context: Context, release: Release): String {
        // The extra paragraph is appended only when PairingStore.desired(context) returns true.
        return "Версия " + release.version + " уже скачана. Установится после " +
            "нажатия «Установить» и подтверждения Android." +
            if (PairingStore.desired(context)) {
                "\nВо время установки VPN отключится. После обновления " +
                    "подключение к текущему серверу восстановится автоматически."
            } else ""
    }

    @JvmStatic
    @Synchronized
    fun aboutStatus(context: Context): String {
        // Returns an empty string when there is nothing to add; otherwise the text is prefixed
        // with a blank line so it can be appended to other text.
        if (checking) return "\n\n" + progress.message
        val ready = cachedRelease(context)
        return if (ready != null) "\n\n" + readyMessage(context, ready) else ""
    }

    @JvmStatic
    @Synchronized
    fun isCurrent(): Boolean {
        // Reads only in-memory state, so it stays false after a process restart until a check
        // finishes as CURRENT.
        return progress.release != null && progress.phase == Phase.CURRENT
    }

    @JvmStatic
    @Synchronized
    fun stopObserving(callback: Consumer<Progress>) {
        observers.remove(callback)
    }

    @JvmStatic
    @Synchronized
    private fun publish(value: Progress, finished: Boolean) {
        progress = value
        if (finished) checking = false
        // Iterates over a copy so that a callback can unregister itself during replay, which
        // checkOnOpen's callback does. Callbacks run on the publishing thread, and for a running
        // check that is WORKER rather than the caller's thread.
        for (callback in observers.toList()) callback.accept(value)
    }

    /** Starts one background check and replays its state to the UI. */
    @JvmStatic
    @Synchronized
    fun check(context: Context, callback: Consumer<Progress>) {
        observers.add(callback)
        if (checking) {
            callback.accept(progress)
            return
        }
        checking = true
        publish(
            Progress(Phase.CHECKING, "Проверяю последнюю версию…", latestRelease(context)),
            false
        )
        // The application context is captured so the queued work does not hold the caller's
        // Activity.
        val app = context.applicationContext
        WORKER.execute {
            val next: Progress = try {
                retireLegacyDownload(app)
                // The cached APK is fully rehashed, and cacheRemainsReadable becomes true only if
                // both its length and its SHA-256 match. That flag decides whether a network
                // failure may fall back to the cache.
                val verifiedCache = cachedRelease(app)
                var cacheRemainsReadable = false
                if (verifiedCache != null) {
                    try {
                        FileInputStream(apkFile(app, verifiedCache)).use { stream ->
                            cacheRemainsReadable = matches(stream, verifiedCache)
                        }
                    } catch (ignored: Throwable) {
                        cacheRemainsReadable = false
                    }
                }
                // Prefer a freshly fetched manifest and keep its exact text in
                // the cache.
                var manifest: JSONObject? = null
                // A JSONException from a malformed body is not an IOException, so it skips this
                // fallback and ends in the outer catch as ERROR.
                try {
                    manifest = fetch()
                } catch (error: IOException) {
                    // Without a verified cached APK the failure is reported;
                    // otherwise the cached release is used.
                    if (!cacheRemainsReadable) throw error
                }
                val release =
                    if (manifest != null) Release(manifest) else verifiedCache!!
                if (manifest != null) {
                    // Only a manifest that passed Release validation is stored, so "latest" never
                    // holds an invalid one.
                    app.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
                        .edit().putString("latest", manifest.toString()).commit()
                }
                val installed = app.packageManager
                    .getPackageInfo(app.packageName, 0).versionCode
                when {
                    // The order of cases matters: an up-to-date install reports CURRENT before
                    // compatibility is considered, and INCOMPATIBLE carries no release so
                    // versionText shows no pending upgrade.
                    !release.newerThan(installed) -> Progress(
                        Phase.CURRENT,
                        "Установлена актуальная версия H2",
                        release
                    )
                    release.minSdk > Build.VERSION.SDK_INT -> Progress(
                        Phase.INCOMPATIBLE,
                        "Новая версия требует более новой версии Android",
                        null
                    )
                    else -> {
                        download(app, release, downloadClient()) { done ->
                            val percent = (done * 100 / release.size).toInt()
                            // Example: 5_242_880 bytes divided by 1_048_576 shows as 5.00 MB.
                            val mb = done / 1_048_576.0
                            val total = release.size / 1_048_576.0
                            publish(
                                Progress(
                                    Phase.DOWNLOADING,
                                    String.format(
                                        Locale.ROOT,
                                        "Скачивание H2 %s · %d%%\n%.2f из %.2f МБ",
                                        release.version,
                                        percent,
                                        mb,
                                        total
                                    ),
                                    release,
                                    percent
                                ),
                                false
                            )
                        }
                        // After a cached fallback the "ready" entry already describes this
                        // release, so it is rewritten only from a fresh manifest.
                        if (manifest != null) {
                            app.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
                                .edit().putString("ready", manifest.toString()).commit()
                        }
                        Progress(Phase.READY, readyMessage(app, release), release)
                    }
                }
            } catch (error: Exception) {
                // The last known release is attached to the error state so the UI can still show
                // which version exists.
                Progress(Phase.ERROR, failure(error), latestRelease(app))
            }
            // Publishing with finished=true clears `checking`, so the next check() starts a new
            // run instead of only replaying state.
            publish(next, true)
        }
    }

    @JvmStatic
    private fun failure(error: Exception): String {
        // Order matters: SocketTimeoutException is an InterruptedIOException, so timeouts get the
        // timeout text. Any other error shows its own message, such as the IOException texts from
        // fetch() or Release.
        val reason = when (error) {
            is UnknownHostException -> "Не удалось найти сервер H2 в этой сети."
            is InterruptedIOException -> "Сеть не ответила вовремя. Загрузка остановлена."
            is ConnectException -> "Не удалось соединиться с сервером H2 в этой сети."
            is SSLException -> "Не удалось установить защищённое соединение с сервером H2."
            else -> error.message ?: "Соединение прервалось."
        }
        return "Обновление не скачано.\n$reason\n" +
            "Повторите попытку. Если ошибка сохраняется, переключите " +
            "Wi-Fi / мобильную сеть или откройте ссылку в браузере."
    }

    /** Private cache outside the visible Downloads root. */
    @JvmStatic
    fun apkFile(context: Context, release: Release?): File {
        // The name combines versionCode and SHA-256, so different builds never share a file. A
        // null release throws NullPointerException.
        return File(
            File(context.cacheDir, "updates"),
            "H2-" + release!!.code + "-" + release.sha + ".apk"
        )
    }

    /** Same timeouts as the manifest client, without an overall call limit. */
    @JvmStatic
    fun downloadClient(): OkHttpClient {
        return DOWNLOAD_HTTP
    }

    /** Downloads the release APK into its cache file through ApkDownload. */
    @Throws(Exception::class)
    @JvmStatic
    fun download(
        context: Context,
        release: Release,
        client: OkHttpClient,
        downloaded: Consumer<Long>
    ): File {
        // Destination, URL, expected size and hash go to ApkDownload together with the byte-count
        // consumer. The trailing lambda publishes VERIFYING whenever ApkDownload invokes it.
        return ApkDownload.download(
            apkFile(context, release),
            release.url,
            release.size,
            release.sha,
            client,
            downloaded
        ) {
            publish(
                Progress(
                    Phase.VERIFYING,
                    "Проверяю скачанный APK…",
                    release
                ),
                false
            )
        }
    }

    @JvmStatic
    private fun hex(bytes: ByteArray): String {
        val output = StringBuilder()
        // Masking with 0xff turns negative bytes into 0..255, so byte -1 prints as "ff". The
        // lowercase output matches the pattern Release requires for sha.
        for (value in bytes) output.append(String.format(Locale.ROOT, "%02x", value.toInt() and 0xff))
        return output.toString()
    }

    /** Reads a complete stream and compares both its length and SHA‑256. */
    @Throws(Exception::class)
    @JvmStatic
    fun matches(input: InputStream, release: Release): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32768)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            total += read.toLong()
            if (total > release.size) return false
            digest.update(buffer, 0, read)
        }
        return total == release.size && release.sha == hex(digest.digest())
    }

    /** Removes a download left by the older DownloadManager path. */
    @JvmStatic
    private fun retireLegacyDownload(context: Context) {
        val prefs = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
        val id = prefs.getLong("download", -1)
        // An absent key reads as -1, so nothing is done when no earlier download id was stored.
        if (id < 0) return
        try {
            val manager = context.getSystemService(DownloadManager::class.java) ?: return
            manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    // Only unfinished or failed entries are removed from DownloadManager; a
                    // successful one is left there.
                    if (status != DownloadManager.STATUS_SUCCESSFUL) manager.remove(id)
                }
            }
            // The stored id is dropped after the query, so this cleanup runs at most once per
            // stored id.
            prefs.edit().remove("download").apply()
        } catch (ignored: RuntimeException) {
            // Legacy state must not stop the update check.
        }
    }

    @JvmStatic
    fun installIntent(context: Context, release: Release?): Intent {
        // The content URI comes from the FileProvider authority packageName + ".updates" and must
        // point inside the paths that provider exposes.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".updates",
            apkFile(context, release)
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Carrying the URI in ClipData as well lets the read-permission flag apply through the
        // clip.
        intent.setClipData(ClipData.newRawUri("H2", uri))
        return intent
    }

    @JvmStatic
    fun install(activity: Activity, release: Release?) {
        // Steps run in order: confirm the file size, then the permission to install packages, then
        // launch the installer. Every failure ends as a Toast.
        try {
            if (release == null || apkFile(activity, release).length() != release.size) {
                throw IOException("Файл обновления удалён. Повторите скачивание.")
            }
            // Without permission, the app only opens settings and returns, so the user must tap
            // install again after granting it.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                try {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())
                        )
                    )
                } catch (unavailable: ActivityNotFoundException) {
                    activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }
                Toast.makeText(
                    activity,
                    "Разрешите установку из H2, вернитесь и нажмите «Установить»",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // UpdateRecovery records the target code before the installer starts and is
                // cleared if starting the installer throws, so no record is left for an install
                // that never opened.
                UpdateRecovery.remember(activity, release.code)
                try {
                    activity.startActivity(installIntent(activity, release))
                } catch (declined: Exception) {
                    UpdateRecovery.clear(activity)
                    throw declined
                }
            }
        } catch (failure: Exception) {
            Toast.makeText(
                activity,
                "Не удалось открыть установку. " + failure.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    @JvmStatic
    fun openBrowser(activity: Activity) {
        // A browser link is offered only for a release whose download is already verified, and its
        // URL passed the Release prefix check.
        val ready = cachedRelease(activity)
        if (ready == null) {
            Toast.makeText(
                activity,
                "Сначала нажмите «Проверить обновление»",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ready.url)))
        } catch (unavailable: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                "Обновление можно установить прямо из приложения кнопкой «Установить»",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * CHECKING, DOWNLOADING and VERIFYING count as busy in Progress.busy(); checkOnOpen waits for
     * any other phase.
     */
    enum class Phase {
        IDLE,
        CHECKING,
        DOWNLOADING,
        VERIFYING,
        READY,
        CURRENT,
        INCOMPATIBLE,
        ERROR
    }

    /**
     * A percent of -1 means no percentage; only download progress and snapshot's READY state pass
     * a value.
     */
    class Progress @JvmOverloads constructor(
        @JvmField val phase: Phase,
        @JvmField val message: String,
        @JvmField val release: Release?,
        @JvmField val percent: Int = -1
    ) {
        fun busy(): Boolean {
            return phase == Phase.CHECKING || phase == Phase.DOWNLOADING ||
                phase == Phase.VERIFYING
        }
    }

    /**
     * Missing fields throw JSONException and failed validation throws IOException, so an instance
     * exists only for a manifest that passed the checks below at construction.
     */
    class Release @Throws(Exception::class) constructor(value: JSONObject) {
        @JvmField var code: Int = value.getInt("versionCode")
        @JvmField var minSdk: Int = value.getInt("minSdk")
        @JvmField var size: Long = value.getLong("size")
        @JvmField var version: String = value.getString("versionName")
        @JvmField var url: String = value.getString("apkUrl")
        @JvmField var sha: String = value.getString("sha256")

        init {
            val pattern = Regex("[a-f0-9]{64}")
            val versionPattern = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")
            // Example: versionName "1.2.3" needs apkUrl RELEASE_PREFIX + "1.2.3.apk", 64 lowercase
            // hex digits in sha256, and a size between 100_000 and 200_000_000 bytes.
            // applicationId may be absent, but if present it must match.
            val valid = code > 0 && minSdk in 26..100 &&
                size in 100_000..200_000_000 && versionPattern.matches(version) &&
                (!value.has("applicationId") ||
                    value.optString("applicationId") == "app.most.phone") &&
                url == RELEASE_PREFIX + version + ".apk" &&
                pattern.matches(sha)
            if (!valid) throw IOException("Некорректные сведения об обновлении")
        }

        /**
         * Only versionCode is compared; versionName plays no part in ordering.
         */
        fun newerThan(installed: Int): Boolean {
            return code > installed
        }
    }

    /** Fetches the update manifest, limited to 16 KiB. */
    @Throws(Exception::class)
    @JvmStatic
    fun fetch(): JSONObject {
        val request = Request.Builder()
            .url(MANIFEST_URL)
            .header("Cache-Control", "no-cache")
            .build()
        // Any non-2xx status, including an unfollowed redirect, is turned into an IOException that
        // carries the status code.
        HTTP.newCall(request).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) {
                throw IOException("Сервер обновлений недоступен (" + response.code + ")")
            }
            body.byteStream().use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(2048)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        // The limit is checked before writing, so a 16_384-byte body is accepted
                        // and a 16_385-byte one throws.
                        if (output.size() + read > 16_384) {
                            throw IOException("Слишком большой ответ сервера")
                        }
                        output.write(buffer, 0, read)
                    }
                    return JSONObject(String(output.toByteArray(), Charsets.UTF_8))
                }
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun checkOnOpen(context: Context, available: Consumer<Release?>) {
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so changing the wall clock cannot skip the debounce.
        // Example: an open at 10_000 ms blocks opens until 40_000 ms.
        if (checking || now < nextAutomaticCheck) return
        nextAutomaticCheck = now + 30_000

        // A lateinit var lets the lambda refer to itself so it can unregister after its first
        // answer.
        lateinit var callback: Consumer<Progress>
        callback = Consumer value@{ value ->
            if (value.busy()) return@value
            val release = if (value.phase == Phase.READY) value.release else null
            stopObserving(callback)
            available.accept(release)
        }
        check(context, callback)
    }
}
