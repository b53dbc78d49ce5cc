// Stand-in for gomobile's go.Seq (the Go runtime bridge of the libXray library, which no registry
// serves): only the member that XrayCore calls.
package go

import android.content.Context

object Seq {
    @Volatile var context: Context? = null
        private set

    @JvmStatic fun setContext(value: Context) { context = value }
}
