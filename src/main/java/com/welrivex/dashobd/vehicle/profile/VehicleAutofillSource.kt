/*
 * Serializable autofill origins; VehicleLogSnapshot keeps one as its nullable autofillSource.
 */
package com.welrivex.dashobd.vehicle.profile

import kotlinx.serialization.Serializable

@Serializable
enum class VehicleAutofillSource {
    NhtsaVpic,
    LocalVinLogic,
    Manual,
}
