/*
 * Pairs an optional year number with an optional raw string.
 */
package zenvolor.vehicle

data class NormalizedVehicleYear(
    val year: Int?,
    val malformedRaw: String?,
)
