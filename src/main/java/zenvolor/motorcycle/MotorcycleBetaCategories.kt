package zenvolor.motorcycle

import zenvolor.domain.VehicleCategory

/**
 * Motorcycle and powersports beta category set.
 *
 * These categories are all in BETA and are labeled with [displayLabel]
 * and [betaDisclaimer].
 */
object MotorcycleBetaCategories {

    /**
     * Membership here gates profile construction: MotorcycleSetupProfile throws for any category
     * not in this set.
     */
    val all: Set<VehicleCategory> = setOf(
        VehicleCategory.MOTORCYCLE,
        VehicleCategory.SCOOTER,
        VehicleCategory.MOPED,
        VehicleCategory.ATV,
        VehicleCategory.UTV,
        VehicleCategory.SIDE_BY_SIDE,
        VehicleCategory.SNOWMOBILE,
        VehicleCategory.PERSONAL_WATERCRAFT,
        VehicleCategory.BOAT
    )

    fun isMotorcycleBeta(category: VehicleCategory): Boolean = category in all

    val displayLabel: String = "Motorcycle / Powersports Beta"

    /**
     * Copied by default into every MotorcycleReportContext, so editing this text changes what
     * reports record as shown.
     */
    val betaDisclaimer: String =
        "Motorcycle and powersports support is in public beta.\n" +
        "Compatibility varies by vehicle, connector, and adapter.\n" +
        "ZenvoLor does not guarantee full sensor support for all bikes."
}
