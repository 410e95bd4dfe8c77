/*
 * Distinguishes saved profiles from temporary ones, which share the same storage.
 */
package zenvolor.vehicle

enum class VehicleProfileType {
    SAVED,
    TEMPORARY,
}
