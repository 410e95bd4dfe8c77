@file:JvmName("GarageSlotKt")

package zenvolor.garage

/**
 * Default display name for the slot at [index].
 */
public fun defaultGarageSlotName(index: Int): String = "Slot #$index"
