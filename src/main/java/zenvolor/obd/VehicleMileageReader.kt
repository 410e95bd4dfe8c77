/*
 * Reads vehicle distance in kilometres over mode 01, trying the odometer PID first and then
 * distance since codes were cleared. Each read looks its command up in the PID catalog and sends
 * nothing unless the entry is verified for production. The request goes through the session or,
 * when none is given, the on-demand callback, and the reply is parsed into whole kilometres. A
 * missing definition, failed exchange or short payload gives Unavailable rather than an exception;
 * only coroutine cancellation propagates.
 */
package zenvolor.obd

import com.welrivex.dashobd.diagnostics.DiagnosticCommand
import com.welrivex.dashobd.diagnostics.DiagnosticResponse
import com.welrivex.dashobd.diagnostics.DiagnosticSession
import kotlin.coroutines.cancellation.CancellationException

/** Reads vehicle mileage through OBD mode 01 distance PIDs. */
object VehicleMileageReader {
    /**
     * Commands are mode 01 plus the PID in two hex digits and must match what
     * parseMode01DistanceKm builds from the PID constants, e.g. 0xA6 gives 01A6.
     */
    private const val OdometerCommand = "01A6"
    private const val DistanceSinceClearCommand = "0131"

    private const val OdometerPid = 0xA6
    private const val DistanceSinceClearPid = 0x31

    suspend fun readOdometer(
        session: DiagnosticSession? = null,
        onDemandTransact: suspend (String) -> String? = { null },
    ): VehicleMileageReadResult {
        val odometer = readDistanceKmIfVerified(
            session = session,
            onDemandTransact = onDemandTransact,
            command = OdometerCommand,
            displayName = "Read odometer",
            pid = OdometerPid,
        )

        return if (odometer != null) {
            VehicleMileageReadResult.Available(
                VehicleMileage(
                    kilometers = odometer,
                    source = VehicleMileageSource.ODOMETER,
                ),
            )
        } else {
            VehicleMileageReadResult.Unavailable(command = OdometerCommand)
        }
    }

    /**
     * When both reads fail, the Unavailable result names only the distance-since-clear command.
     */
    suspend fun readBestEffortMileage(
        session: DiagnosticSession? = null,
        onDemandTransact: suspend (String) -> String? = { null },
    ): VehicleMileageReadResult {
        val odometer = readOdometer(session = session, onDemandTransact = onDemandTransact)
        // An odometer reading wins outright, so the second request is sent only after the first
        // one fails.
        if (odometer is VehicleMileageReadResult.Available) return odometer

        val distanceSinceClear = readDistanceKmIfVerified(
            session = session,
            onDemandTransact = onDemandTransact,
            command = DistanceSinceClearCommand,
            displayName = "Read distance since codes cleared",
            pid = DistanceSinceClearPid,
        )

        return if (distanceSinceClear != null) {
            VehicleMileageReadResult.Available(
                VehicleMileage(
                    kilometers = distanceSinceClear,
                    source = VehicleMileageSource.DISTANCE_SINCE_CODES_CLEARED,
                ),
            )
        } else {
            VehicleMileageReadResult.Unavailable(command = DistanceSinceClearCommand)
        }
    }

    /**
     * A catalog lookup that throws, finds no entry or finds an unverified one returns null before
     * any request is sent.
     */
    private suspend fun readDistanceKmIfVerified(
        session: DiagnosticSession?,
        onDemandTransact: suspend (String) -> String?,
        command: String,
        displayName: String,
        pid: Int,
    ): Int? {
        val definition = runCatching { PidCatalogLoader.getByCommand()[command] }.getOrNull() ?: return null
        if (!definition.isVerifiedForProduction()) return null
        val raw = rawMode01Response(
            session = session,
            onDemandTransact = onDemandTransact,
            command = command,
            displayName = displayName,
        )
        return parseMode01DistanceKm(raw, pid)
    }

    private suspend fun rawMode01Response(
        session: DiagnosticSession?,
        onDemandTransact: suspend (String) -> String?,
        command: String,
        displayName: String,
    ): String? {
        // Only the callback is used here; with its default, which returns null, every read ends
        // Unavailable.
        if (session == null) return onDemandTransact(command)

        // Exceptions from the session other than cancellation, and every response other than
        // Success, both become null.
        return (runCatching {
            session.execute(DiagnosticCommand(raw = command, displayName = displayName))
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() as? DiagnosticResponse.Success)
            ?.rawResponse
    }

    /**
     * Returns null unless the PID is in the catalog and verified for production, so direct callers
     * get the same gate as the read path. The odometer PID reads four bytes in tenths of a
     * kilometer; for other PIDs bytes after the first two are ignored.
     */
    internal fun parseMode01DistanceKm(rawResponse: String?, pid: Int): Int? {
        // Rebuilds the catalog key from the PID, e.g. 0x31 formats to 0131.
        val command = "01%02X".format(pid)
        val definition = runCatching { PidCatalogLoader.getByCommand()[command] }.getOrNull() ?: return null
        if (!definition.isVerifiedForProduction()) return null

        val payload = rawResponse?.let { ElmFrameParser.mode01Payload(it, pid) } ?: return null
        // A null reply, a null payload or fewer than two bytes all give null.
        if (payload.size < 2) return null

        // Other PIDs fall through to the two-byte form, e.g. payload 01 2C gives 256 + 44 = 300
        // km.
        if (pid == OdometerPid) {
            if (payload.size < 4) return null
            // Combines four bytes big-endian into a Long, e.g. 00 00 27 10 gives 10000 tenths.
            val tenths = (payload[0].toLong() shl 24) or (payload[1].toLong() shl 16) or
                (payload[2].toLong() shl 8) or payload[3].toLong()
            // Integer division truncates, so 10009 tenths gives 1000 km; even 4294967295 tenths
            // divided by ten fits in an Int.
            return (tenths / 10).toInt()
        }

        // The first two payload bytes form a big-endian distance value.
        return (payload[0] shl 8) or payload[1]
    }
}
