package zenvolor.ui.settings

import com.welrivex.dashobd.vin.NhtsaVinResult

import zenvolor.ui.state.FuelType
import zenvolor.ui.state.TransmissionType

/**
 * Subset of the NHTSA-decoded fields that the quick-setup wizard
 * can auto-fill. All fields are nullable because NHTSA may omit
 * any of them. Downstream resolution fills only fields the user has
 * NOT yet touched.
 */
data class QuickSetupAutofill(
    val year: String? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val engine: String? = null,
    val fuelType: FuelType? = null,
    val transmissionType: TransmissionType? = null,
    val redlineRpm: Int? = null
) {
    companion object {
        fun fromDecode(result: NhtsaVinResult): QuickSetupAutofill {
            val fuel = when {
                // Diesel is checked first, so a value mentioning both diesel and gasoline maps to
                // DIESEL; anything else, including null, leaves fuel unset.
                result.fuelTypePrimary?.contains("diesel", ignoreCase = true) == true -> FuelType.DIESEL
                result.fuelTypePrimary?.contains("gasoline", ignoreCase = true) == true -> FuelType.GAS
                else -> null
            }
            val tx = when {
                // Manual is tested before auto, so a style containing both words resolves to
                // MANUAL.
                result.transmissionStyle?.contains("manual", ignoreCase = true) == true -> TransmissionType.MANUAL
                result.transmissionStyle?.contains("auto", ignoreCase = true) == true -> TransmissionType.AUTO
                // A CVT style need not contain "auto", so it gets its own check and is treated as
                // automatic.
                result.transmissionStyle?.contains("cvt", ignoreCase = true) == true -> TransmissionType.AUTO
                else -> null
            }
            // Blank parts are dropped, e.g. "2.0", "4", "In-Line" gives "2.0L 4cyl In-Line".
            val engineParts = listOfNotNull(
                result.displacementL?.takeIf { it.isNotBlank() }?.let { "${it}L" },
                result.engineCylinders?.takeIf { it.isNotBlank() }?.let { "${it}cyl" },
                result.engineConfiguration?.takeIf { it.isNotBlank() }
            )
            // With no usable displacement, cylinders or configuration, the engine model string is
            // used instead.
            val engine = engineParts.joinToString(" ").takeIf { it.isNotBlank() }
                ?: result.engineModel?.takeIf { it.isNotBlank() }
            // Look up the stock redline for the engine model; the fuel
            // type is passed along so gas and diesel variants can differ.
            val redline = RedlineCatalog.lookup(result.engineModel, fuel)
            // Blank decoded strings become null, so they never count as a value to fill.
            return QuickSetupAutofill(
                year = result.modelYear?.takeIf { it.isNotBlank() },
                make = result.make?.takeIf { it.isNotBlank() },
                model = result.model?.takeIf { it.isNotBlank() },
                trim = result.trim?.takeIf { it.isNotBlank() },
                engine = engine,
                fuelType = fuel,
                transmissionType = tx,
                redlineRpm = redline
            )
        }
    }
}
