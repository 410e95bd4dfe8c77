/*
 * Describes a service operation decoded with kotlinx.serialization, keeping risk, category and
 * requirements as strings that are turned into enums each time they are read. From those values it
 * works out whether coverage blocks the operation. Mutating operations need stricter coverage than
 * read-only ones.
 */
package com.welrivex.dashobd.servicefunctions

import com.welrivex.dashobd.safety.OperationRequirement
import com.welrivex.dashobd.safety.RiskLevel
import com.welrivex.dashobd.vehicle.VehicleSupportRule
import kotlinx.serialization.Serializable

@Serializable
data class ServiceFunction(
    val id: String,
    val name: String,
    val category: String,
    val targetModuleId: String,
    val riskLevel: String,
    val requirements: List<String>,
    val steps: List<ServiceFunctionStep>,
    val confirmationText: String,
    val requiresConfirmation: Boolean = true,
    val supportedVehicles: List<VehicleSupportRule> = emptyList(),
    val expectedResults: List<String> = emptyList(),
    val notes: String? = null,
    val safetyWarning: String? = null,
    @Serializable(with = CoverageStatusSerializer::class)
    val coverageStatus: CoverageStatus = CoverageStatus.UNSPECIFIED,
    val isStandardizedGenericOperation: Boolean = false,
    val blockedReason: String? = null,
) {
    val requiresExpertMode: Boolean
        get() = ServiceFunctionExpertPolicy.requiresExpertMode(this)

    /**
     * valueOf throws IllegalArgumentException for an unknown string, since nothing here catches
     * it.
     */
    val parsedRiskLevel: RiskLevel
        get() = RiskLevel.valueOf(riskLevel)

    /**
     * Throws on an unknown category, and isMutating relies on that exception to fall back to true.
     */
    val parsedCategory: ServiceFunctionCategory
        get() = ServiceFunctionCategory.valueOf(category)

    // Requirement names that don't match a known OperationRequirement are skipped.
    val parsedRequirements: List<OperationRequirement>
        get() = requirements.mapNotNull { name -> runCatching { OperationRequirement.valueOf(name) }.getOrNull() }

    // An unknown category is treated as mutating.
    val isMutating: Boolean
        get() = runCatching { parsedCategory.isMutating() }.getOrDefault(true)

    val canExecuteMutatingOperation: Boolean
        get() = when (coverageStatus) {
            CoverageStatus.VERIFIED_ON_VEHICLE,
            CoverageStatus.VERIFIED_FROM_OWNED_TRACE,
            -> true
            // Offline testing is enough only for standardized generic operations, so an
            // OFFLINE_TESTED function with the flag false stays blocked.
            CoverageStatus.OFFLINE_TESTED -> isStandardizedGenericOperation
            CoverageStatus.EXPERIMENTAL,
            CoverageStatus.PLACEHOLDER,
            CoverageStatus.UNSPECIFIED,
            -> false
        }

    /**
     * Mutating functions follow the stricter rule above, while read-only ones depend only on the
     * coverage status's own isRunnable flag.
     */
    val isCoverageBlocked: Boolean
        get() = if (isMutating) !canExecuteMutatingOperation else !coverageStatus.isRunnable
}
