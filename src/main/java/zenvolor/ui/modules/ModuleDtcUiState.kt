/*
 * Holds display fields for one DTC; only code is required, and the other fields default to null or
 * false.
 */
package zenvolor.ui.modules

data class ModuleDtcUiState(
    val code: String,
    val status: String? = null,
    val active: Boolean = false,
    val locationText: String? = null,
    val symptomText: String? = null,
    val description: String? = null
)
