/*
 * Two serializable ownership levels; arbitration ranks manufacturer-specific above generic
 * baseline.
 */
package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

@Serializable
enum class DiagnosticOwnershipSpecificity {
    GENERIC_BASELINE,
    MANUFACTURER_SPECIFIC,
}
