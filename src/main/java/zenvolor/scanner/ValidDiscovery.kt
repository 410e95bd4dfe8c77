/*
 * Bundles one observation of a module at a validated address: its physical identity, reported key
 * and presence, plus the aliases and manifest operations found with it.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.ModuleInventoryPresence
import com.welrivex.dashobd.layers.ModuleInventorySource
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId
import com.welrivex.dashobd.layers.ValidatedModuleAddress

/**
 * Aliases and operations are held as lists, so equality and hashing also depend on their element
 * order.
 */
internal data class ValidDiscovery(
    val observationId: String,
    val physicalGeneration: Long,
    val source: ModuleInventorySource,
    val address: ValidatedModuleAddress,
    val physicalId: PhysicalModuleInstanceId,
    val reportedModuleKey: String,
    val aliases: List<ValidAlias>,
    val presence: ModuleInventoryPresence,
    val operations: List<ValidManifestOperation>,
)
