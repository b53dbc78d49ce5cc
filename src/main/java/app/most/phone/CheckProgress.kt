/*
 * Models two checks, access then connection, as percentages moved by tick and results set by
 * accessPassed or complete. start resets everything, and each tick adds 10 to the running check,
 * stopping at 90 until its result is known. Phases are computed on read from percent and result,
 * and connection starts only after access reaches 100 with a passing result.
 */
package app.most.phone

/**
 * Последовательная диагностика: доступность и подключение идут друг за другом.
 */
class CheckProgress {
    enum class Phase { WAITING, RUNNING, PASSED, FAILED, SKIPPED }
    data class Item(val percent: Int, val phase: Phase)

    private var accessPercent = 0
    private var connectionPercent = 0
    private var accessResult: Boolean? = null
    private var connectionResult: Boolean? = null
    private var connectionStarted = false

    var started = false
        private set

    val access: Item
        get() = Item(accessPercent, when {
            !started -> Phase.WAITING
            // The bar finishes before the phase shows the result: a result set at 40 still needs
            // six ticks.
            accessPercent < 100 -> Phase.RUNNING
            accessResult == true -> Phase.PASSED
            else -> Phase.FAILED
        })

    val connection: Item
        get() = Item(connectionPercent, when {
            // При отказе доступности подключение не начинается и считается пропущенным.
            access.phase == Phase.FAILED -> Phase.SKIPPED
            !connectionStarted -> Phase.WAITING
            connectionPercent < 100 -> Phase.RUNNING
            connectionResult == true -> Phase.PASSED
            else -> Phase.FAILED
        })

    /**
     * Becomes false once connection is passed, failed or skipped, which stops tick.
     */
    val active: Boolean
        get() = started && connection.phase in setOf(Phase.WAITING, Phase.RUNNING)

    fun start() {
        started = true
        accessPercent = 0
        connectionPercent = 0
        accessResult = null
        connectionResult = null
        connectionStarted = false
    }

    fun accessPassed() {
        accessResult = true
    }

    fun complete(access: Boolean, connection: Boolean) {
        accessResult = access
        connectionResult = connection
    }

    fun tick() {
        if (!active) return
        if (accessPercent < 100) {
            accessPercent = (accessPercent + 10).coerceAtMost(if (accessResult != null) 100 else 90)
            // With a false access result connection never starts; its phase reads SKIPPED and
            // active turns false.
            if (accessPercent == 100 && accessResult == true) connectionStarted = true
        } else if (connectionStarted) {
            connectionPercent = (connectionPercent + 10).coerceAtMost(if (connectionResult != null) 100 else 90)
        }
    }
}
