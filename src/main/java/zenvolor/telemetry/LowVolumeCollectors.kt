/*
 * Turns device, vehicle, adapter and connection state into coarse LowVolumeEvent records, reducing
 * raw values to small codes or buckets. The builders share no state. vehicle and adapter first
 * require their instance ids to pass TelemetryWire.uuid4. adapter and connection return null
 * instead of an event when input breaks their rules. One private extension turns transport types
 * into wire strings for both.
 */
package zenvolor.telemetry

import android.app.ActivityManager
import android.content.Context
import android.os.Build

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.connection.TransportType
import com.welrivex.dashobd.diagnostics.ElmResponderEvidence
import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleProfile

import zenvolor.bt.ConnectionState

import java.util.Locale

object LowVolumeCollectors {
    fun environment(context: Context): LowVolumeEvent.Environment {
        // Only the first ABI is checked; hyphens become underscores, and an unlisted ABI or an
        // empty list gives "other".
        val abi = when (Build.SUPPORTED_ABIS.firstOrNull()) {
            "x86_64" -> "x86_64"
            "x86" -> "x86"
            "armeabi-v7a" -> "armeabi_v7a"
            "arm64-v8a" -> "arm64_v8a"
            else -> "other"
        }
        // A smallest width of 600 gives tablet; 599 gives phone.
        val device = if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing service or a heap outside 16..65536 leaves heap null.
        val heap = manager?.memoryClass?.takeIf { it in 16..65536 }
        return LowVolumeEvent.Environment(197, "0.9.0.197", Build.VERSION.SDK_INT, abi, device, heap)
    }

    fun vehicle(profile: VehicleProfile, vehicleInstanceId: String): List<LowVolumeEvent.VehicleAssertion> {
        require(TelemetryWire.uuid4(vehicleInstanceId))
        val out = mutableListOf<LowVolumeEvent.VehicleAssertion>()

        // Only fields with a known source are reported; manual values need the user's confirmation.
        fun add(field: String, factKey: Int, value: Int) {
            // A field with no recorded source, or any other source, returns without adding an
            // assertion.
            val source = when (profile.fieldSources[field]) {
                FieldSource.Manual -> "user_confirmed"
                FieldSource.NhtsaVpic, FieldSource.LocalVin, FieldSource.Obd -> "decoder_interpreted"
                else -> return
            }
            // Manual values are dropped until the profile is user-confirmed; kept values get
            // confidence 1.0, decoder values 0.7.
            if (source == "user_confirmed" && !profile.userConfirmed) return
            out += LowVolumeEvent.VehicleAssertion(
                vehicleInstanceId, factKey, value, source, if (source == "user_confirmed") 1.0 else 0.7,
            )
        }
        // Matching is after trim and lowercase, so " Diesel " gives 1; null or unknown fuel adds
        // nothing.
        val fuel = when (profile.fuelTypePrimary?.trim()?.lowercase()) {
            "gasoline", "petrol", "diesel", "natural gas", "cng" -> 1
            "hybrid", "plug-in hybrid", "phev" -> 2
            "electric", "battery electric", "bev" -> 3
            else -> null
        }
        fuel?.let { add("fuelTypePrimary", 1, it) }
        // Counts are bucketed: 1–3 gives 5, 4 gives 6, 5–6 gives 7, 7 or more gives 8; null, zero
        // or negative add nothing.
        val cylinders = when (val count = profile.engineCylinders) {
            null -> null
            in Int.MIN_VALUE..0 -> null
            in 1..3 -> 5
            4 -> 6
            in 5..6 -> 7
            else -> 8
        }
        cylinders?.let { add("engineCylinders", 2, it) }
        return out
    }

    fun adapter(
        profile: AdapterCapabilityProfile,
        responder: ElmResponderEvidence,
        adapterInstanceId: String,
    ): LowVolumeEvent.Adapter? {
        require(TelemetryWire.uuid4(adapterInstanceId))
        // Any responder evidence other than CanMode01 returns null.
        val can = responder as? ElmResponderEvidence.CanMode01 ?: return null
        // Profile and evidence must share one positive session generation, and protocol must be 6
        // to 9; generations 3 and 4 return null.
        if (profile.sessionGeneration <= 0 || profile.sessionGeneration != can.sessionGeneration || can.protocol !in 6..9) {
            return null
        }
        // An unmatched name keeps product null but still yields an event; "stn" matches after
        // uppercasing.
        val product = when (profile.adapterName?.trim()?.uppercase()) {
            "ELM327" -> 1
            "STN" -> 2
            else -> null
        }
        return LowVolumeEvent.Adapter(adapterInstanceId, profile.transportType.wire(), product, setOf(1))
    }

    fun connection(
        state: ConnectionState,
        transportType: TransportType,
        durationMs: Long,
        retryCount: Int,
        dropCount: Int,
        observedCanMode01: Boolean,
        timedOut: Boolean = false,
    ): LowVolumeEvent.ConnectionHealth? {
        // Negative durations, or counts outside 0..1,000,000, return null.
        if (durationMs < 0 || retryCount !in 0..1_000_000 || dropCount !in 0..1_000_000) return null
        // This when has no else, so it compiles only while it covers every ConnectionState case.
        val (phase, outcome) = when (state) {
            is ConnectionState.Connecting -> "connect" to "started"
            ConnectionState.Connected -> "negotiate" to "succeeded"
            ConnectionState.Polling -> "poll" to "succeeded"
            is ConnectionState.Reconnecting, is ConnectionState.VehicleLost -> "connect" to "degraded"
            ConnectionState.Disconnected -> "disconnect" to "ended"
            is ConnectionState.Error -> "connect" to "failed"
        }
        return LowVolumeEvent.ConnectionHealth(
            phase = phase,
            status = outcome,
            transport = transportType.wire(),
            durationMs = durationMs,
            retryCount = retryCount,
            dropCount = dropCount,
            protocolId = if (observedCanMode01) 1 else 2,
            errorCodeId = if (timedOut && state is ConnectionState.Error) 1 else null,
        )
    }

    private fun TransportType.wire(): String = when (this) {
        TransportType.BLUETOOTH_CLASSIC -> "bluetooth_classic"
        TransportType.BLUETOOTH_BLE -> "bluetooth_le"
        TransportType.WIFI -> "wifi_local"
        TransportType.USB -> "usb"
    }
}
