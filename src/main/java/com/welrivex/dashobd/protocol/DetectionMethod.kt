/*
 * Tells whether a DetectedProtocol came from ELM automatic selection or explicit probing.
 */
package com.welrivex.dashobd.protocol

enum class DetectionMethod {
    ELM_AUTO,
    EXPLICIT_PROBE,
}
