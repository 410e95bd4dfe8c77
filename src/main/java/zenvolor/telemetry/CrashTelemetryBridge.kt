/*
 * Holds crash-capture state in volatile fields shared across threads. arm sets the store and a
 * wall-clock expiry, disarm clears both, and observeConnection sets the phase id that the next
 * capture records. capture writes a fatal envelope only while a store is set and the current time
 * is before the expiry.
 */
package zenvolor.telemetry

import android.content.Context
import android.os.SystemClock
import zenvolor.bt.ConnectionState

/** Thread-safe capture hook that persists a fatal crash envelope while armed. */
object CrashTelemetryBridge {
    @Volatile private var store: CrashEnvelopeStore? = null
    @Volatile private var expiresAtMs: Long = 0L
    @Volatile private var lifecyclePhaseId: Int = 5

    fun observeConnection(state: ConnectionState) {
        // Polling maps to 3, the listed connection states to 2, and every other state to 5.
        lifecyclePhaseId = when (state) {
            ConnectionState.Polling -> 3
            ConnectionState.Connected, is ConnectionState.Connecting,
            is ConnectionState.Reconnecting, is ConnectionState.VehicleLost ->
                2
            else -> 5
        }
    }

    fun arm(context: Context, policyExpiresAtMs: Long = Long.MAX_VALUE) {
        expiresAtMs = policyExpiresAtMs
        store = CrashEnvelopeStore(context)
    }

    fun disarm() { store = null; expiresAtMs = 0L }

    fun capture(throwable: Throwable) {
        val target = store ?: return
        if (System.currentTimeMillis() >= expiresAtMs) return
        // A failed write is swallowed, so capture does not throw.
        runCatching {
            target.write(
                ErrorTelemetry.fatal(
                    throwable,
                    SystemClock.elapsedRealtime(),
                    lifecyclePhaseId
                )
            )
        }
    }
}
