/*
 * Slot snapshot parsing and the valid slot index range 1 to 10.
 */
@file:JvmName("GarageSlotLifecycleHostKt")

package zenvolor.garage

internal fun GarageSlot.snapshot(): GarageSnapshot? = GarageSnapshot.fromJson(snapshotJson)

internal fun Int.isGarageSlotIndex(): Boolean = this in 1..10
