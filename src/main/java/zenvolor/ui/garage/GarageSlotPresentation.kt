/*
 * Pairs the flags that say whether a slot can be activated and saved.
 */
package zenvolor.ui.garage

data class GarageSlotPresentation(
    val canActivate: Boolean,
    val canSave: Boolean,
)
