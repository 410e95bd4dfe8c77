/*
 * Serializable status telling whether a layer was resolved as applicable or as unavailable.
 */
package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

@Serializable
enum class LayerDecisionStatus {
    RESOLVED_APPLICABLE,
    RESOLVED_UNAVAILABLE
}
