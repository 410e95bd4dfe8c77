/*
 * Closed set of four results, so an exhaustive when over a decision needs no else branch.
 */
package zenvolor.vehicle

/**
 * Outcome of identity resolution for a vehicle observation.
 */
sealed interface VehicleIdentityDecision {
    data class Confirmed(val source: String, val profileId: String) : VehicleIdentityDecision
    data class Tentative(val evidence: String) : VehicleIdentityDecision
    data class UserSupplied(val profileId: String) : VehicleIdentityDecision
    /**
     * Carries no profile id.
     */
    data class Blocked(val reason: String) : VehicleIdentityDecision
}
