package com.welrivex.dashobd.safety

/**
 * A snapshot of live vehicle facts used when evaluating diagnostic functions.
 *
 * Every field is nullable: a null means "the current evidence source does not
 * supply this," not "false"/"true."
 */
data class VehicleLiveState(
    /** Battery/system voltage in volts, when live-car evidence supplies it. */
    val batteryVoltage: Double? = null,
    val engineRunning: Boolean? = null,
    val ignitionOn: Boolean? = null,
    val vehicleSpeed: Double? = null,
    val parkingBrakeOn: Boolean? = null,
    val transmissionInParkOrNeutral: Boolean? = null,
    val driverThrottleInputPercent: Double? = null,
    /** Whether durable logging is currently active. */
    val durableLoggingActive: Boolean = false,
)
