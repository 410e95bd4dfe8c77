/*
 * One set of simulated vehicle readings, each stored as a String rather than a number.
 */
package zenvolor

data class SimulatedPidSample(
    val rpm: String,
    val speed: String,
    val coolant: String,
    val maf: String,
    val throttle: String,
    val boostVacuum: String,
    val oilTemp: String,
    val fuelLevel: String,
    val batteryVoltage: String
)
