/*
 * Four serializable tags for a VIN's origin, each encoded by its constant name.
 */
package com.welrivex.dashobd.vehicle.profile

import kotlinx.serialization.Serializable

@Serializable
enum class VinSource {
    ObdMode09,
    ManualEntry,
    ImportedProfile,
    RestoredBackup,
}
