/*
 * Turns Android's cell reports into one serving-cell key of the form kind:mcc:mnc:area:cell,
 * wrapped in a Reading. The two entry points read different sources: scan works from CellInfo
 * lists and their timestamps, and registration works from ServiceState registration entries. Both
 * build keys through the public identity function, which delegates to id for range checks. A
 * Reading with an empty key carries only a status text, and its definitive flag separates settled
 * outcomes from ones that are still pending.
 */
package app.most.phone

import android.os.Build
import android.telephony.CellIdentity
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.AccessNetworkConstants
import android.telephony.NetworkRegistrationInfo
import android.telephony.ServiceState
import kotlin.jvm.JvmStatic

/** Parses the latest observation of the cell radio that is actually serving the phone. */
object ServingCell {

  /**
   * Gathers registered cells, keeps only primary-serving ones when any exist, and accepts the
   * result only if every selected cell resolves to one and the same fresh identity.
   */
  @JvmStatic
  fun scan(cells: List<CellInfo>?, now: Long): Reading {
    val registered = mutableListOf<CellInfo>()
    val serving = mutableListOf<CellInfo>()
    cells?.forEach { cell ->
      if (cell.isRegistered) {
        // Before Android P there is no connection status, so Int.MAX_VALUE counts the cell as
        // registered but never as primary.
        val status =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cell.cellConnectionStatus
            else Int.MAX_VALUE
        if (status != CellInfo.CONNECTION_SECONDARY_SERVING) {
          registered += cell
          if (status == CellInfo.CONNECTION_PRIMARY_SERVING) serving += cell
        }
      }
    }
    val selected = when {
      serving.isNotEmpty() -> serving
      registered.isNotEmpty() -> registered
      else -> mutableListOf()
    }
    val identities = mutableMapOf<String, Long>()
    for (cell in selected) {
      val id = identity(cell)
      // A single selected cell with an unreadable identity fails the whole scan, because the true
      // serving cell can no longer be ruled out.
      if (id.isEmpty()) {
        return Reading("", -1, "Модем скрыл основную ячейку SIM", false)
      }
      // The timestamp is in nanoseconds, so this gives milliseconds. Repeated reports of one cell
      // keep the latest time; reports at 1000 and 1200 ms collapse to a single entry at 1200.
      val at = cell.timeStamp / 1_000_000
      val previous = identities.getOrDefault(id, -1L)
      identities[id] = maxOf(at, previous)
    }
    if (identities.size == 1) {
      val entry = identities.entries.first()
      val at = entry.value
      // The reading is rejected if its time is negative, lies after now, or is older than
      // CELL_MAX_AGE_MS.
      if (at < 0 || at > now || now - at > StationaryPolicy.CELL_MAX_AGE_MS) {
        return Reading("", -1, "Модем пока не обновил сведения о вышке", false)
      }
      return Reading(entry.key, at, "Свежие данные модема", true)
    }
    return Reading(
        "",
        -1,
        if (identities.isEmpty()) {
          "Модем пока не обновил сведения о вышке"
        } else {
          "Не удалось определить основную ячейку SIM"
        },
        false)
  }

  /**
   * A key found here is stamped with now, since ServiceState carries no observation time.
   */
  @JvmStatic
  fun registration(state: ServiceState?, now: Long): Reading {
    if (state == null) {
      return Reading("", -1, "Android не вернул состояние SIM", false)
    }
    if (state.state == ServiceState.STATE_POWER_OFF) {
      return Reading("", -1, "Сотовый модем выключен", true)
    }
    // Registration entries need Android R; older versions skip straight to the coarse state
    // checks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val serving = mutableSetOf<String>()
      val camped = mutableSetOf<String>()
      var packetRegistered = false
      var transportSeen = false
      var transportRegistered = false
      for (info in state.networkRegistrationInfoList) {
        if (info.transportType != AccessNetworkConstants.TRANSPORT_TYPE_WWAN) continue
        transportSeen = true
        if (!info.isRegistered) continue
        transportRegistered = true
        val id = identity(info.cellIdentity)
        if (info.domain and NetworkRegistrationInfo.DOMAIN_PS != 0) {
          // Data service has the strongest claim; keep any registered PS cell authoritative.
          packetRegistered = true
          if (id.isNotEmpty()) {
            serving += id
          }
        } else if (id.isNotEmpty()) {
          camped += id
        }
      }
      // If any PS entry is registered, the PS set is used even when it is empty, so CS-only camped
      // cells are ignored.
      val identities = if (packetRegistered) serving else camped
      if (identities.size == 1) {
        return Reading(identities.first(), now, "Текущая регистрация SIM", true)
      }
      if (identities.size > 1) {
        return Reading("", -1, "Android сообщает несколько основных ячеек SIM", true)
      }
      // WWAN entries were present but none were registered, which means the SIM is known to be
      // unregistered.
      if (transportSeen && !transportRegistered) {
        return Reading("", -1, "SIM не зарегистрирована в сотовой сети", true)
      }
    }
    if (state.state == ServiceState.STATE_OUT_OF_SERVICE ||
        state.state == ServiceState.STATE_EMERGENCY_ONLY) {
      return Reading("", -1, "SIM не зарегистрирована в сотовой сети", true)
    }
    return Reading("", -1, "Android не выдал идентификатор текущей ячейки", false)
  }

  /**
   * NR codes arrive as strings; a null or non-numeric value becomes "" and fails toInt, which
   * yields an empty key.
   */
  @JvmStatic
  fun identity(cell: CellIdentity?): String =
      when (cell) {
        is CellIdentityLte ->
            id("lte", cell.mcc, cell.mnc, cell.tac.toLong(), cell.ci.toLong())
        is CellIdentityGsm ->
            id("gsm", cell.mcc, cell.mnc, cell.lac.toLong(), cell.cid.toLong())
        is CellIdentityWcdma ->
            id("wcdma", cell.mcc, cell.mnc, cell.lac.toLong(), cell.cid.toLong())
        else ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellIdentityNr) {
              try {
                id("nr", cell.mccString.orEmpty().toInt(),
                    cell.mncString.orEmpty().toInt(), cell.tac.toLong(), cell.nci)
              } catch (failure: NumberFormatException) {
                ""
              }
            } else {
              ""
            }
      }

  @JvmStatic
  private fun identity(cell: CellInfo): String =
      when (cell) {
        is CellInfoLte -> identity(cell.cellIdentity)
        is CellInfoGsm -> identity(cell.cellIdentity)
        is CellInfoWcdma -> identity(cell.cellIdentity)
        else ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr) {
              identity(cell.cellIdentity)
            } else {
              ""
            }
      }

  /**
   * Int.MAX_VALUE and Long.MAX_VALUE are Android's unavailable markers. Example: LTE with mcc 250,
   * mnc 1, tac 1234 and ci 5678 gives "lte:250:1:1234:5678", with no leading zeros kept in the
   * mnc.
   */
  @JvmStatic
  private fun id(kind: String, mcc: Int, mnc: Int, area: Long, cell: Long): String =
      if (mcc in 0..999 && mnc in 0..999 && area >= 0 && area != Int.MAX_VALUE.toLong() &&
          cell >= 0 && cell != Int.MAX_VALUE.toLong() && cell != Long.MAX_VALUE) {
        "$kind:$mcc:$mnc:$area:$cell"
      } else {
        ""
      }

  class Reading(
      @JvmField val key: String,
      @JvmField val at: Long,
      @JvmField val detail: String,
      @JvmField val definitive: Boolean
  ) {
    fun valid(): Boolean = key.isNotEmpty()
  }
}
