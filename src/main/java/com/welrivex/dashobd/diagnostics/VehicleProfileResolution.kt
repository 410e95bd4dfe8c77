/*
 * Models the three outcomes of finding a vehicle profile: one resolved with its source, a generic
 * fallback with its reason, or none at all.
 */
package com.welrivex.dashobd.diagnostics

import com.welrivex.dashobd.packageddata.PackagedDataIssue
import com.welrivex.dashobd.vehicle.VehicleProfile

sealed interface VehicleProfileResolution {
    data class Resolved(
        val profile: VehicleProfile,
        val source: ProfileResolutionSource,
        val issues: List<PackagedDataIssue> = emptyList(),
    ) : VehicleProfileResolution

    data class GenericFallback(
        val profile: VehicleProfile,
        val reason: ProfileGenericFallbackReason,
        val issues: List<PackagedDataIssue> = emptyList(),
    ) : VehicleProfileResolution

    /**
     * With no profile here, issues has no default and is the only detail callers receive.
     */
    data class Unavailable(val issues: List<PackagedDataIssue>) : VehicleProfileResolution
}
