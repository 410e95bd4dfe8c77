/*
 * Where a fuel type value came from, unconfirmed, VIN-derived or user-confirmed.
 */
package zenvolor.ui.state

enum class FuelTypeProvenance {
    UNCONFIRMED,
    VIN_DERIVED,
    USER_CONFIRMED
}
