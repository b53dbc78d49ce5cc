/*
 * Runs a two-stage check through a Backend: it fetches profiles, then probes the connection with
 * them only if their state is approved. The progress consumer is told before each stage starts,
 * and every outcome, including a thrown exception, comes back as a Result instead of propagating.
 */
package app.most.phone

import java.util.function.Consumer

import org.json.JSONObject

object AccessCheck {
  data class Result(
    val profiles: JSONObject?,
    val access: Boolean,
    val connected: Boolean,
    val error: Exception?
  )

  enum class Step { ACCESS, CONNECTION }

  interface Backend {
    fun fetch(): JSONObject
    fun probe(profiles: JSONObject)
  }

  @JvmStatic
  fun run(backend: Backend, progress: Consumer<Step>): Result {
    progress.accept(Step.ACCESS)
    val profiles = try { backend.fetch() } catch (e: Exception) {
      return Result(null, access = false, connected = false, error = e)
    }
    // A missing state reads as an empty string here, so it counts as not approved.
    if (profiles.optString("state") != "approved") {
      return Result(profiles, access = false, connected = false, error = null)
    }
    progress.accept(Step.CONNECTION)
    return try {
      backend.probe(profiles)
      Result(profiles, access = true, connected = true, error = null)
    } catch (e: Exception) {
      Result(profiles, access = true, connected = false, error = e)
    }
  }
}
