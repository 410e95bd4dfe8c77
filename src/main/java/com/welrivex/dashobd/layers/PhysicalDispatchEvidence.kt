/*
 * Common fields that every physical dispatch evidence record exposes: the dispatch id, the
 * provider id and the admission key.
 */
package com.welrivex.dashobd.layers

sealed interface PhysicalDispatchEvidence {
    val dispatchId: String
    val providerId: String
    val admissionKey: PhysicalDispatchAdmissionKey
}
