/*
 * Translates between catalog PID entries and normalized signals. The forward lookup matches the
 * entry's numeric pid, and the reverse lookup fetches a catalog entry by command string. The two
 * directions are not exact inverses.
 */
package zenvolor.diagnostic

import zenvolor.domain.NormalizedSignal
import zenvolor.obd.CatalogPid
import zenvolor.obd.PidCatalogLoader

object NormalizedSignalPidMap {
    // Keys are mode 01 PID numbers in decimal.
    fun pidToNormalizedSignal(pid: CatalogPid): NormalizedSignal? = when (pid.pid) {
        // Decimal 12 is hex 0C, so this pairs with command "010C" in the reverse lookup.
        12      -> NormalizedSignal.ENGINE_RPM
        13      -> NormalizedSignal.VEHICLE_SPEED
        5       -> NormalizedSignal.COOLANT_TEMP
        15      -> NormalizedSignal.INTAKE_AIR_TEMP
        17      -> NormalizedSignal.THROTTLE_POSITION
        4       -> NormalizedSignal.ENGINE_LOAD
        66      -> NormalizedSignal.BATTERY_VOLTAGE
        47      -> NormalizedSignal.FUEL_LEVEL
        // Both numbers yield MAP_PRESSURE, but the reverse lookup returns only the "010B" entry,
        // since 11 is hex 0B.
        11, 51  -> NormalizedSignal.MAP_PRESSURE
        16      -> NormalizedSignal.MAF_RATE
        92      -> NormalizedSignal.OIL_TEMP
        else -> null
    }

    /**
     * Returns null for signals not listed below, or when the catalog map has no entry for the
     * command.
     */
    fun normalizedSignalToPid(signal: NormalizedSignal): CatalogPid? = when (signal) {
        NormalizedSignal.ENGINE_RPM          -> PidCatalogLoader.getByCommand()["010C"]
        NormalizedSignal.VEHICLE_SPEED       -> PidCatalogLoader.getByCommand()["010D"]
        NormalizedSignal.COOLANT_TEMP        -> PidCatalogLoader.getByCommand()["0105"]
        NormalizedSignal.INTAKE_AIR_TEMP     -> PidCatalogLoader.getByCommand()["010F"]
        NormalizedSignal.THROTTLE_POSITION   -> PidCatalogLoader.getByCommand()["0111"]
        NormalizedSignal.ENGINE_LOAD         -> PidCatalogLoader.getByCommand()["0104"]
        NormalizedSignal.BATTERY_VOLTAGE     -> PidCatalogLoader.getByCommand()["0142"]
        NormalizedSignal.FUEL_LEVEL          -> PidCatalogLoader.getByCommand()["012F"]
        // BOOST_PRESSURE resolves to the same entry, which the forward lookup maps back to
        // MAP_PRESSURE.
        NormalizedSignal.MAP_PRESSURE,
        NormalizedSignal.BOOST_PRESSURE      -> PidCatalogLoader.getByCommand()["010B"]
        NormalizedSignal.MAF_RATE            -> PidCatalogLoader.getByCommand()["0110"]
        NormalizedSignal.OIL_TEMP            -> PidCatalogLoader.getByCommand()["015C"]
        else -> null
    }
}
