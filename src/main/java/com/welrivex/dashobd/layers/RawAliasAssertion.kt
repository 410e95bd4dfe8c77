/*
 * Holds two module keys, a raw address, a generation, observation ids and an evidence kind, all
 * nullable.
 */
package com.welrivex.dashobd.layers

data class RawAliasAssertion(
    val physicalGeneration: Long?,
    val rawAddress: RawModuleAddress?,
    val leftModuleKey: String?,
    val rightModuleKey: String?,
    val supportingObservationIds: List<String>?,
    val evidenceKind: String?,
)
