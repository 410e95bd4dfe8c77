/*
 * Lists evidence requirements; it has one constant, OBD_PHYSICAL_RESPONDER.
 */
package com.welrivex.dashobd.layers

enum class EvidenceRequirement {
    OBD_PHYSICAL_RESPONDER
}
