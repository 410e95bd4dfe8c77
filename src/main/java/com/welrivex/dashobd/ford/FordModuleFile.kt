package com.welrivex.dashobd.ford

import kotlinx.serialization.Serializable

/**
 * Serialized Ford module list, with a schema version, make, free-form notes
 * and the module entries.
 */
@Serializable
internal data class FordModuleFile(
    val schemaVersion: Int = 1,
    val make: String = "Ford",
    val notes: String = "",
    val modules: List<FordModuleEntry> = emptyList()
)
