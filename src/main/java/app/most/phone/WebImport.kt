package app.most.phone

import android.content.Intent

object WebImport {
    private val source =
        Regex("https://links\\.example/s/[vr]_[A-Za-z0-9_-]{43}")

    @JvmStatic
    fun source(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val data = intent.data ?: return null
        if (data.scheme != "h2vpn" ||
            data.host != "import" ||
            !data.path.isNullOrEmpty() ||
            data.userInfo != null ||
            data.port != -1 ||
            data.fragment != null ||
            data.queryParameterNames != setOf("url")
        ) {
            return null
        }
        // singleOrNull rejects a repeated url parameter. matches requires the whole value to fit
        // the pattern.
        return data.getQueryParameters("url").singleOrNull()
            ?.takeIf(source::matches)
    }
}
