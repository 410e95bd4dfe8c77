/*
 * Records one module discovery, with its generation, source, raw address, reported key, alias
 * assertions, presence and manifested operations, all nullable.
 */
package com.welrivex.dashobd.layers

data class RawModuleDiscoveryObservation(
    val observationId: String?,
    val physicalGeneration: Long?,
    val source: String?,
    val rawAddress: RawModuleAddress?,
    val reportedModuleKey: String?,
    val aliasAssertions: List<RawAliasAssertion>?,
    val presence: String?,
    val manifestedOperations: List<RawManifestedModuleOperation>?
)
