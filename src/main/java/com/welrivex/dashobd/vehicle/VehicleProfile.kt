/*
 * Serializable description of one vehicle, holding its identity, protocol list, modules, service
 * function ids, support rules and setup command strings, with a lookup that finds a module by its
 * id.
 */
package com.welrivex.dashobd.vehicle

import kotlinx.serialization.Serializable

@Serializable
data class VehicleProfile(
    val profileId: String,
    val displayName: String,
    val make: String,
    val model: String? = null,
    val trim: String? = null,
    val protocols: List<String> = listOf("ISO_TP_CAN_11BIT"),
    val modules: List<VehicleModule> = emptyList(),
    val serviceFunctionIds: List<String> = emptyList(),
    val supportRules: List<VehicleSupportRule> = emptyList(),
    val elmSetup: List<String> = emptyList(),
) {
    /**
     * Scans the modules in list order and returns the first whose id matches, so with duplicate
     * ids the earlier entry wins; returns null when none matches.
     */
    fun moduleById(id: String): VehicleModule? = modules.firstOrNull { it.id == id }
}
