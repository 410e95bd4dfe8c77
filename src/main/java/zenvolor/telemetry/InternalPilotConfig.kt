/*
 * Keeps the internal pilot off: fromBuild returns null and the constructor is private, so no
 * instance can reach the throwing members.
 */
package zenvolor.telemetry

import android.content.Context

class InternalPilotConfig private constructor() {
    companion object {
        fun fromBuild(): InternalPilotConfig? = null
    }

    val baseUrl: String get() = throw IllegalStateException("Internal pilot is unavailable in Release")
    val notice: String get() = throw IllegalStateException("Internal pilot is unavailable in Release")
    fun runtime(context: Context): DebugTelemetryRuntime =
        throw IllegalStateException("Internal pilot is unavailable in Release")
    /**
     * Unlike the other members, this one returns false instead of throwing.
     */
    val localValidation: Boolean get() = false
}
