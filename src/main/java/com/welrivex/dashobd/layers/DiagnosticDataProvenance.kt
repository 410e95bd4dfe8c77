/*
 * Serializable tags for the source of diagnostic data, stored by name.
 */
package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

@Serializable
enum class DiagnosticDataProvenance {
    STANDARD,
    ZENVOLOR_NATIVE,
    ZENVOLOR_CLEAN_ROOM,
    EXTERNAL,
}
