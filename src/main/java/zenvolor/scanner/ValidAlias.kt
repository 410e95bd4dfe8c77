/*
 * Pairs two module keys at one address and physical generation, with the observation ids backing
 * that pairing.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.ValidatedModuleAddress

/**
 * Data class equality compares all six properties, so the order of the id list matters.
 */
internal data class ValidAlias(
    val physicalGeneration: Long,
    val address: ValidatedModuleAddress,
    val leftModuleKey: String,
    val rightModuleKey: String,
    val supportingObservationIds: List<String>,
    val evidenceKind: String,
)
