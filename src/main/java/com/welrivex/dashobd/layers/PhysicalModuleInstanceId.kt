package com.welrivex.dashobd.layers

/**
 * A module address paired with the physical generation it is identified under.
 */
sealed interface PhysicalModuleInstanceId {
    val address: ValidatedModuleAddress
    val physicalGeneration: Long
}
