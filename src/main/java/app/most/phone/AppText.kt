package app.most.phone

/** Rename H2 and Tunnel mentions in status text to H2·VPN. */
object AppText {
    /**
     * Spaced and joined forms go first, and the lookaheads keep the produced H2·VPN from being
     * replaced again.
     */
    @JvmStatic
    fun status(value: String): String = value
        .replace("H2 \u00b7 Tunnel", "H2\u00b7VPN")
        .replace("H2 Tunnel", "H2\u00b7VPN")
        .replace(Regex("\\bH2[·/\\-]Tunnel\\b(?![-_])"), "H2\u00b7VPN")
        .replace(Regex("\\bH2\\b(?![·/\\-])"), "H2\u00b7VPN")
        .replace(Regex("\\bTunnel\\b(?![-_])"), "H2\u00b7VPN")
}
