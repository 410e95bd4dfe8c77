/*
 * Protocol-independent signal identifiers that SignalMapping binds to source PIDs or IDs; kotlinx
 * serializes each constant by its name, so renaming one changes stored or exchanged values.
 */
package zenvolor.domain

import kotlinx.serialization.Serializable

/** A generic diagnostic signal normalized across protocols. */
@Serializable
enum class NormalizedSignal {
    ENGINE_RPM,
    VEHICLE_SPEED,
    COOLANT_TEMP,
    INTAKE_AIR_TEMP,
    THROTTLE_POSITION,
    ENGINE_LOAD,
    BATTERY_VOLTAGE,
    FUEL_LEVEL,
    FUEL_PRESSURE,
    OIL_TEMP,
    OIL_PRESSURE,
    BOOST_PRESSURE,
    MAP_PRESSURE,
    MAF_RATE,
    SHORT_TERM_FUEL_TRIM_BANK_1,
    LONG_TERM_FUEL_TRIM_BANK_1,
    SHORT_TERM_FUEL_TRIM_BANK_2,
    LONG_TERM_FUEL_TRIM_BANK_2,
    /**
     * O2_SENSOR carries no bank or position suffix, unlike the fuel trim entries above.
     */
    O2_SENSOR,
    AFR_LAMBDA,
    TRANSMISSION_TEMP,
    GEAR_POSITION,
    ODOMETER,
    TRIP_DISTANCE,
    EV_BATTERY_SOC,
    EV_BATTERY_TEMP,
    EV_MOTOR_TEMP,
    EV_CHARGING_STATUS,
    HYBRID_BATTERY_SOC,
    ABS_STATUS,
    TRACTION_CONTROL_STATUS,
    MIL_STATUS,
    DTC_COUNT
}
