/*
 * Holds the four outcomes of resolving a model year: one year with its basis, several candidates,
 * conflicting evidence, or an invalid code.
 */
package com.welrivex.dashobd.vehicle

sealed interface ModelYearResolution {
    data class Resolved(val year: Int, val basis: Basis) : ModelYearResolution
    data class Ambiguous(val code: Char, val candidates: Set<Int>) : ModelYearResolution
    data class Conflict(val code: Char, val evidence: Set<Int>, val reason: String) : ModelYearResolution
    data class Invalid(val code: Char) : ModelYearResolution

    /**
     * Records which kind of evidence produced a Resolved year.
     */
    enum class Basis {
        ExplicitHint,
        AuthoritativeDecoder,
        UsLightVehiclePositionSeven
    }
}
