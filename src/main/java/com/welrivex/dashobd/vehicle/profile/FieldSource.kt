/*
 * Four serializable origin tags; kotlinx.serialization writes each by its constant name, so
 * renaming one breaks stored data.
 */
package com.welrivex.dashobd.vehicle.profile

import kotlinx.serialization.Serializable

@Serializable
enum class FieldSource { Manual, NhtsaVpic, LocalVin, Obd }
