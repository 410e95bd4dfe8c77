/*
 * Merges a vehicle profile patch into drive log vehicle info. It takes each patch field that is
 * non-null, or that parses successfully, and otherwise keeps the existing value, so a sparse patch
 * never clears fields.
 */
package zenvolor.ui.drive

import com.welrivex.dashobd.vin.VehicleProfilePatch

fun DriveLogVehicleInfo.withAutofillPatch(
    patch: VehicleProfilePatch,
): DriveLogVehicleInfo {
    // A fuel label that is missing or not recognised parses to null, which keeps the current
    // fuelType.
    val parsedFuelType = DriveLogFuelType.fromLabelOrNull(patch.fuelTypePrimary)
    return copy(
        year = patch.year?.toString() ?: year,
        make = patch.make ?: make,
        model = patch.model ?: model,
        trim = patch.trim ?: trim,
        fuelType = parsedFuelType ?: fuelType,
        engineDetail = buildList {
            // For example, liters 2.0, cylinders 4 and configuration "V" give "2.0L 4cyl V". If
            // all three are null, the joined string is empty and ifBlank keeps the old
            // engineDetail.
            patch.engineLiters?.let { add("${it}L") }
            patch.engineCylinders?.let { add("${it}cyl") }
            patch.engineConfiguration?.let { add(it) }
        }.joinToString(" ").ifBlank { engineDetail },
    )
}
