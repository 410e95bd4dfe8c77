/*
 * Groups what is known about one provider in one context: its descriptor, layer descriptor,
 * applicability, runtime state, data availability and transport gaps.
 */
package com.welrivex.dashobd.layers

/**
 * The layer is nullable, so a candidate can exist without a layer instance.
 */
data class DiagnosticProviderCandidate(
    val provider: DiagnosticProviderDescriptor,
    val layerDescriptor: DiagnosticLayerDescriptor,
    val applicability: DiagnosticProviderApplicability,
    val layer: DiagnosticLayer?,
    val runtimeState: DiagnosticProviderRuntimeState,
    val diagnosticDataAvailable: Boolean,
    val missingTransportCapabilities: Set<DiagnosticTransportCapability>,
    val executableAvailability: DiagnosticExecutableAvailability,
)
