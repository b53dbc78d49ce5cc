/*
 * Holds one immutable snapshot of connection status and derives the busy, disconnect and title
 * values from its phase.
 */
package app.most.phone

/**
 * JvmOverloads adds a constructor without verifiedSteps, which then defaults to 3 only for
 * CONNECTED.
 */
class ConnectionState @JvmOverloads constructor(
    @JvmField val phase: Phase,
    detail: String?,
    @JvmField val connectedAt: Long,
    verifiedSteps: Int = if (phase == Phase.CONNECTED) 3 else 0,
) {
    @JvmField val detail = detail.orEmpty()
    /**
     * Out-of-range counts are clamped, so 5 becomes 3 and -1 becomes 0.
     */
    @JvmField val verifiedSteps = verifiedSteps.coerceIn(0, 3)

    /**
     * Busy covers WAITING, CONNECTING, CONNECTED, RECONNECTING and DISCONNECTING.
     */
    fun busy() = phase != Phase.DISCONNECTED && phase != Phase.PAUSED && phase != Phase.ERROR
    fun canDisconnect() = busy() && phase != Phase.DISCONNECTING

    fun title() = when (phase) {
        Phase.PAUSED -> "Пауза"
        Phase.WAITING -> "Доступ приостановлен"
        Phase.CONNECTING -> "Подключаюсь"
        Phase.CONNECTED -> "Подключено"
        Phase.RECONNECTING -> "Восстанавливаю связь"
        Phase.DISCONNECTING -> "Отключаюсь"
        Phase.ERROR -> "Ошибка подключения"
        else -> "Не подключено"
    }

    enum class Phase { DISCONNECTED, PAUSED, WAITING, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTING, ERROR }
}
