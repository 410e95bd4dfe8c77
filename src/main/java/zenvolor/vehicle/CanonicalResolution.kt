/*
 * Three possible outcomes of resolveCanonical; the coordinator proceeds only on Resolved and
 * ignores MissingTarget and Cycle.
 */
package zenvolor.vehicle

sealed interface CanonicalResolution {
    data class Resolved(val id: VehicleProfileId) : CanonicalResolution
    data class MissingTarget(val from: VehicleProfileId, val missing: VehicleProfileId) : CanonicalResolution
    data class Cycle(val at: VehicleProfileId) : CanonicalResolution
}
