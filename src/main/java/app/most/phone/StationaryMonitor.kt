/*
 * Feeds GPS fixes and serving-cell readings from the default data SIM into a StationaryPolicy, and
 * passes each resulting Decision to the listener. start() registers for GPS and posts a tick that
 * runs every second on the main looper. The tick rechecks permissions and the provider, retries
 * GPS registration and polls the radio every five seconds. Radio data comes from a
 * PhoneStateListener, from direct service-state reads and from cell scans, and each path ends in
 * accept(). Every callback is delivered on the main thread, and close() silences all of them
 * through the closed flag.
 */
package app.most.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.function.Consumer
import java.util.function.IntConsumer

class StationaryMonitor @JvmOverloads constructor(
    private val context: Context,
    private val listener: Consumer<StationaryPolicy.Decision>,
    private val geo: Consumer<StationaryPolicy.Fix> = Consumer { },
    private val radioChanges: IntConsumer = IntConsumer { }
) : AutoCloseable {
	// Ticks, GPS updates and cell callbacks all run on this main looper, so the mutable fields
	// below are only touched from one thread.
	private val handler = Handler(Looper.getMainLooper())
	private val policy = StationaryPolicy()
	// This can be null; start() then catches the failure and every tick falls into the branch that
	// asks to enable location.
	private val location = context.getSystemService(LocationManager::class.java)

	private var closed = false
	// Records whether GPS updates are registered, so the tick registers at most once.
	private var gps = false
	private var radio: TelephonyManager? = null
	private var radioListener: PhoneStateListener? = null
	// detachRadio() increments this, and each radio callback compares it with the value captured
	// when it was created, so callbacks left over from a replaced SIM are dropped.
	private var radioGeneration = 0L
	// No real subscription id equals this value, so the first poll always attaches a listener.
	private var subscription = Int.MIN_VALUE
	private var changes = 0
	// Both deadlines are SystemClock.elapsedRealtime() values; zero means the next check is due at
	// once.
	private var nextPoll = 0L
	private var nextCell = 0L
	private var radioDetail = "Жду регистрацию SIM в сети"
	// When this is not empty, publish() shows it in place of the policy's own detail.
	private var problem = ""
	// Stays empty until the first accepted reading, so that reading is never counted as a change.
	private var previousCell = ""

	private val locations = object : LocationListener {
		override fun onLocationChanged(value: Location) {
			if (closed || LocationManager.GPS_PROVIDER != value.provider) return
			// Fix times are converted from nanoseconds to milliseconds to match the
			// elapsedRealtime clock that the policy is checked with, and any missing accuracy or
			// speed becomes NaN.
			val fix = StationaryPolicy.Fix(
				value.elapsedRealtimeNanos / 1_000_000,
				value.latitude,
				value.longitude,
				if (value.hasAccuracy()) value.accuracy.toDouble() else Double.NaN,
				if (value.hasSpeed()) value.speed.toDouble() else Double.NaN,
				if (value.hasSpeedAccuracy()) value.speedAccuracyMetersPerSecond.toDouble() else Double.NaN,
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) value.isMock else value.isFromMockProvider
			)
			policy.location(fix)
			geo.accept(fix)
			publish()
		}
		override fun onStatusChanged(provider: String, status: Int, extras: Bundle) = Unit
		override fun onProviderEnabled(provider: String) { policy.unavailable(); publish() }
		override fun onProviderDisabled(provider: String) { policy.unavailable(); publish() }
	}

	private val tick = object : Runnable {
		override fun run() {
			if (closed) return
			val monotonic = SystemClock.elapsedRealtime()
			try {
				// Permissions are checked on every tick because they can be revoked while the
				// monitor runs.
				if (!permitted(context)) {
					problem = "Разрешите точную геолокацию и сведения о телефоне"
					policy.unavailable()
				} else if (location != null && location.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					problem = ""
					// Permission granted after start() registers the GPS updates here.
					if (!gps) {
						location.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000, 0f, locations, Looper.getMainLooper())
						gps = true
					}
					// The radio is polled at most every POLL_MILLISECONDS. For example, a tick at
					// 1000 polls and sets nextPoll to 6000, so the ticks at 2000 to 5000 skip the
					// poll.
					if (monotonic >= nextPoll) {
						nextPoll = monotonic + POLL_MILLISECONDS
						pollRadio()
					}
				} else {
					problem = "Включите геолокацию телефона"
					policy.unavailable()
				}
			} catch (error: RuntimeException) {
				problem = "Android не предоставил данные SIM или GPS"
				policy.unavailable()
			}
			publish()
			// The tick reschedules itself every time, and only close() removes it from the
			// handler.
			handler.postDelayed(this, 1_000)
		}
	}

	fun start() {
		try {
			// A failed requireNotNull or check throws a RuntimeException, so it ends in the same
			// catch as a failed registration.
			requireNotNull(location)
			check(permitted(context))
			location.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				2_000,
				0f,
				locations,
				Looper.getMainLooper()
			)
			gps = true
		} catch (error: RuntimeException) {
			policy.unavailable()
		}
		// The tick is posted even if registration failed, so the permission or GPS problem keeps
		// being reported and registration is tried again once it is permitted.
		handler.post(tick)
	}

	private fun publish() {
		if (closed) return
		val monotonic = SystemClock.elapsedRealtime()
		val decided = policy.check(monotonic)
		// A problem takes priority. Without one, the reason "radio_missing" shows the modem's own
		// radioDetail instead of the policy's detail.
		val detail = if (problem.isEmpty()) {
			if ("radio_missing" == decided.reason) radioDetail else decided.detail
		} else {
			problem
		}
		// The companion field keeps a longer text that can be read without the listener.
		explanation = detail + "\n\n" + policy.observations(monotonic) + "\n" + radioDetail +
		"\n\nДля маршрута через ПК нужны включённая геолокация, точное местоположение и доступ к сведениям о телефоне. Если GPS не определяет позицию, подойдите к окну или выйдите на открытое место."
		listener.accept(
			StationaryPolicy.Decision(
				decided.allowed,
				decided.remaining,
				detail,
				decided.reason
			)
		)
	}

	private fun pollRadio() {
		val current = SubscriptionManager.getDefaultDataSubscriptionId()
		// Negative ids and Int.MAX_VALUE are treated as meaning there is no usable data SIM.
		if (current < 0 || current == Int.MAX_VALUE) {
			detachRadio()
			subscription = current
			radioDetail = "Выберите активную SIM для передачи данных"
			policy.radioUnavailable()
			return
		}
		val service = context.getSystemService(TelephonyManager::class.java)
		if (service == null) {
			radioDetail = "Сотовый модем недоступен"
			policy.radioUnavailable()
			return
		}
		// The listener is rebuilt when the data SIM changes or after a detach has cleared radio.
		if (subscription != current || radio == null) {
			detachRadio()
			policy.radioUnavailable()
			subscription = current
			radio = service.createForSubscriptionId(current)
			// This is captured after detachRadio() has incremented the counter, so only this
			// listener's callbacks match.
			val generation = radioGeneration
			radioListener = object : PhoneStateListener() {
				override fun onServiceStateChanged(serviceState: ServiceState) {
					if (closed || generation != radioGeneration) return
					if (!permitted(context)) {
						policy.unavailable()
						publish()
						return
					}
					acceptRegistration(serviceState)
					publish()
				}
			}
			try {
				@Suppress("DEPRECATION")
				radio!!.listen(radioListener, PhoneStateListener.LISTEN_SERVICE_STATE)
			} catch (error: RuntimeException) {
				// If registration fails, the five-second polling still reads the state directly.
				radioListener = null
			}
			// Setting this to zero makes the first cell scan for the new SIM happen at once.
			nextCell = 0
		}
		// A conclusive registration read skips the scan; cell scans serve only as a fallback.
		if (readRegistration()) return
		val monotonic = SystemClock.elapsedRealtime()
		if (monotonic >= nextCell) {
			nextCell = monotonic + CELL_MILLISECONDS
			requestCells(current, radioGeneration)
		}
	}

	// Returns true only when acceptRegistration found the state conclusive, either valid or
	// definitively unusable.
	private fun readRegistration(): Boolean {
		val service = radio ?: return false
		return try {
			val state = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				service.getServiceState(TelephonyManager.INCLUDE_LOCATION_DATA_FINE)
			} else {
				@Suppress("DEPRECATION")
				service.serviceState
			}
			// A null state throws here and is handled as a failed read.
			acceptRegistration(state!!)
		} catch (error: RuntimeException) {
			radioDetail = "Не удалось прочитать регистрацию SIM"
			policy.radioUnavailable()
			false
		}
	}

	private fun acceptRegistration(serviceState: ServiceState): Boolean {
		val reading = ServingCell.registration(serviceState, SystemClock.elapsedRealtime())
		radioDetail = reading.detail
		if (reading.valid()) {
			accept(reading)
			return true
		}
		// A definitive but invalid registration stops the radio, and still returns true so that no
		// scan follows.
		if (reading.definitive) {
			policy.radioUnavailable()
			return true
		}
		return false
	}

	// The owner and generation are captured so that a late answer for an earlier SIM is ignored.
	private fun requestCells(owner: Int, generation: Long) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			radio!!.requestCellInfoUpdate(
				context.mainExecutor,
				object : TelephonyManager.CellInfoCallback() {
					override fun onCellInfo(cells: List<CellInfo>) {
						if (closed || owner != subscription || generation != radioGeneration) return
						if (!permitted(context)) {
							policy.unavailable()
							publish()
							return
						}
						// Registration is read again first, and the scan result is used only if
						// that read is still inconclusive.
						if (!readRegistration()) acceptScan(cells)
						publish()
					}
					override fun onError(errorCode: Int, detail: Throwable?) {
						if (closed || owner != subscription || generation != radioGeneration) return
						if (!readRegistration()) radioDetail = "Android задерживает обновление данных модема"
						publish()
					}
				}
			)
		} else {
			// Before Android Q, the cells are read synchronously.
			@Suppress("DEPRECATION")
			acceptScan(radio!!.allCellInfo)
		}
	}

	private fun acceptScan(cells: List<CellInfo>) {
		val reading = ServingCell.scan(cells, SystemClock.elapsedRealtime())
		radioDetail = reading.detail
		if (reading.valid()) accept(reading)
	}

	private fun accept(reading: ServingCell.Reading) {
		// The subscription prefix makes the same cell key on another SIM count as a change, for
		// example "3:x" followed by "4:x".
		val identity = "$subscription:${reading.key}"
		// The count accumulates: cells A, then B, then A report 1 and then 2.
		if (previousCell.isNotEmpty() && previousCell != identity) radioChanges.accept(++changes)
		previousCell = identity
		radioDetail = reading.detail
		policy.cell(identity, reading.at)
	}

	private fun detachRadio() {
		// The counter is incremented first so that callbacks already queued become stale.
		radioGeneration++
		val service = radio
		if (service != null && radioListener != null) {
			try {
				@Suppress("DEPRECATION")
				service.listen(radioListener, PhoneStateListener.LISTEN_NONE)
			} catch (ignored: RuntimeException) { }
		}
		radio = null
		radioListener = null
	}

	override fun close() {
		// closed is set first so that callbacks still queued return without publishing.
		closed = true
		handler.removeCallbacksAndMessages(null)
		detachRadio()
		try {
			location?.removeUpdates(locations)
		} catch (ignored: RuntimeException) { }
		policy.unavailable()
	}

	companion object {
		private const val POLL_MILLISECONDS = 5_000L
		private const val CELL_MILLISECONDS = 15_000L

		@JvmField
		@Volatile
		var explanation = "Проверка неподвижности ещё не запущена"

		/**
		 * Both fine location and phone state permissions are required; if either is missing, the
		 * result is false.
		 */
		@JvmStatic
		fun permitted(context: Context) =
			context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED &&
				context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
				PackageManager.PERMISSION_GRANTED
	}
}
