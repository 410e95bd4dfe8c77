/*
 * Decides whether one registered provider can serve a requested capability and builds the
 * planner's candidate for it. candidateFor runs a fixed chain of checks: runtime health,
 * advertised capability, confidence, vehicle identity, data source and transport. The first
 * failing check becomes the applicability. Only a candidate that passes every check has its
 * executable layer built, from the factory bound to the capability or else from the
 * evidence-producer factory. That layer must match this registration's metadata exactly. Each
 * factory result, success or failure, is computed once and cached for the life of the
 * registration.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.vehicle.VehicleIdentityState

/**
 * Registration for one provider and its optional executable layers.
 */
class DiagnosticProviderRegistration(
    val layerDescriptor: DiagnosticLayerDescriptor,
    val provider: DiagnosticProviderDescriptor,
    private val considerWhenUnavailableFor: Set<DiagnosticProviderCapability> = emptySet(),
    val initialRuntimeState: DiagnosticProviderRuntimeState = DiagnosticProviderRuntimeState(),
    private val runtimeStateProvider: () -> DiagnosticProviderRuntimeState = { initialRuntimeState },
    executableFactories: Map<DiagnosticProviderCapability, DiagnosticLayerFactory> = emptyMap(),
    evidenceProducerFactory: DiagnosticLayerFactory? = null,
    moduleDiscoveryFactory: DiagnosticLayerFactory? = null
) {
    // The module-discovery factory joins the map under MODULE_DISCOVERY, and because later pairs
    // win in Map plus, it replaces any factory already passed under that key.
    private val executableFactories = executableFactories +
        listOfNotNull(
            moduleDiscoveryFactory?.let {
                DiagnosticProviderCapability.MODULE_DISCOVERY to it
            }
        )

    // Factories are wrapped in lazy, so nothing is built at registration. A factory runs at most
    // once, when a candidate first reaches Applicable for that capability, and later calls reuse
    // that result even when it was a failure.
    private val executables = this.executableFactories.mapValues { (_, factory) ->
        lazy { resolveExecutable(factory) }
    }
    private val evidenceProducerExecutable = evidenceProducerFactory?.let { factory ->
        lazy { resolveExecutable(factory) }
    }

    init {
        // A blank layer ID fails construction with IllegalArgumentException.
        require(layerDescriptor.id.value.isNotBlank())
        // Every capability with a bound factory, module discovery included, must be advertised by
        // the provider. The evidence-producer factory is not part of this check.
        require(
            this.executableFactories.keys.all { it in provider.capabilities }
        ) { "A module-discovery executable requires the provider capability." }
    }

    // Only capability-bound factories count here; having an evidence producer does not make this
    // true.
    fun hasExecutableBinding(capability: DiagnosticProviderCapability): Boolean =
        capability in executables

    // The lambda is called on every access, and by default it returns initialRuntimeState.
    // candidateFor does not use it; it reads the state from the planning context instead.
    fun currentRuntimeState(): DiagnosticProviderRuntimeState = runtimeStateProvider()

    /**
     * Reports whether an evidence-producer executable was registered; it is used when no executable
     * is bound to the requested capability.
     */
    fun hasEvidenceProducerBinding(): Boolean =
        evidenceProducerExecutable != null

    // Returns null when the provider should not be listed for the capability at all.
    fun candidateFor(context: DiagnosticProviderPlanningContext): DiagnosticProviderCandidate? {
        // considerWhenUnavailableFor lets a provider appear for a capability it does not
        // advertise. A healthy provider in that case is reported as ExecutableUnavailable rather
        // than being left out.
        val considered = context.requestedCapability in provider.capabilities ||
            context.requestedCapability in considerWhenUnavailableFor
        if (!considered) return null
        // A provider with no state in the context is treated as UNAVAILABLE, not given the default
        // AVAILABLE state.
        val runtimeState = context.providerStates[provider.id]
            ?: DiagnosticProviderRuntimeState(health = DiagnosticProviderHealth.UNAVAILABLE)
        // These two facts are computed whatever the applicability is, so the candidate reports
        // them even when an earlier check has already failed.
        val dataAvailable = provider.dataSource.id in context.availableDiagnosticDataSourceIds
        val missingTransport = provider.missingTransportCapabilities(context.transportCapabilities)
        // This value is used only when no resolution is attempted, for example when the provider
        // is unhealthy or the data source is missing.
        val initialExecutableAvailability = if (hasExecutableBinding(context.requestedCapability)) {
            DiagnosticExecutableAvailability.REGISTERED_NOT_RESOLVED
        } else {
            DiagnosticExecutableAvailability.MISSING
        }

        // The order sets which reason is reported. A provider that is both unhealthy and below
        // minimum confidence reports ProviderUnavailable.
        var applicability: DiagnosticProviderApplicability = when {
            runtimeState.health != DiagnosticProviderHealth.AVAILABLE ->
                DiagnosticProviderApplicability.ProviderUnavailable(runtimeState.health)
            context.requestedCapability !in provider.capabilities -> {
                DiagnosticProviderApplicability.ExecutableUnavailable(
                    capability = context.requestedCapability,
                    detail = "Provider is considered for availability reporting but does not advertise this capability."
                )
            }
            runtimeState.confidence < provider.minimumConfidence ->
                DiagnosticProviderApplicability.ConfidenceInsufficient(
                    actual = runtimeState.confidence,
                    required = provider.minimumConfidence
                )
            else -> {
                // Each helper returns null when its check passes, so the first non-null reason
                // wins and Applicable is the result only when all three pass.
                vehicleApplicability(context.vehicleIdentity)
                    ?: dataApplicability(context)
                    ?: transportApplicability(context)
                    ?: DiagnosticProviderApplicability.Applicable
            }
        }

        // Resolution happens only for an Applicable candidate, so no factory is ever run for a
        // candidate that fails an earlier check. When no factory is bound to the capability, the
        // evidence producer is used instead.
        val executableResolution = if (applicability == DiagnosticProviderApplicability.Applicable) {
            (executables[context.requestedCapability] ?: evidenceProducerExecutable)?.value
        } else {
            null
        }
        val executable = executableResolution?.layer
        // When the candidate was Applicable but neither factory exists, the resolution is null and
        // the result is MISSING.
        val executableAvailability = when {
            executableResolution == null -> initialExecutableAvailability
            executableResolution.failureDetail != null -> DiagnosticExecutableAvailability.INVALID
            executable == null -> DiagnosticExecutableAvailability.INVALID
            else -> DiagnosticExecutableAvailability.AVAILABLE
        }
        if (applicability == DiagnosticProviderApplicability.Applicable) {
            // This second pass can demote Applicable. It does so for a missing executable, for a
            // construction or metadata failure carrying its detail, and for a layer whose own
            // descriptor declares it not applicable or unavailable.
            applicability = when {
                executableResolution == null ->
                    DiagnosticProviderApplicability.ExecutableUnavailable(context.requestedCapability)
                executableResolution.failureDetail != null ->
                    DiagnosticProviderApplicability.ExecutableUnavailable(
                        capability = context.requestedCapability,
                        detail = executableResolution.failureDetail
                    )
                executable == null ->
                    DiagnosticProviderApplicability.ExecutableUnavailable(context.requestedCapability)
                else -> when (val layerApplicability = executable.descriptor.applicability) {
                    is LayerApplicability.NotApplicable ->
                        DiagnosticProviderApplicability.LayerUnavailable(
                            reason = LayerPlanReason.NOT_APPLICABLE,
                            detail = layerApplicability.detail
                        )
                    is LayerApplicability.Unavailable ->
                        DiagnosticProviderApplicability.LayerUnavailable(
                            reason = layerApplicability.reason,
                            detail = layerApplicability.detail
                        )
                    else -> DiagnosticProviderApplicability.Applicable
                }
            }
        }

        // The layer is passed through whenever it was resolved, even when its descriptor demoted
        // the applicability.
        return DiagnosticProviderCandidate(
            provider = provider,
            layerDescriptor = layerDescriptor,
            applicability = applicability,
            layer = executable,
            runtimeState = runtimeState,
            diagnosticDataAvailable = dataAvailable,
            missingTransportCapabilities = missingTransport,
            executableAvailability = executableAvailability
        )
    }

    // Checks run in order: construction, provider ID, layer ID, then full equality. The first
    // failure is returned as a detail string. runCatching catches any Throwable from create().
    private fun resolveExecutable(factory: DiagnosticLayerFactory): ExecutableResolution {
        val layer = runCatching { factory.create() }.getOrElse { error ->
            return ExecutableResolution(
                failureDetail = error.message ?: "Executable construction failed."
            )
        }
        if (layer.providerDescriptor.id != provider.id) {
            return ExecutableResolution(
                failureDetail =
                    "Executable provider ID ${layer.providerDescriptor.id} does not match registered provider ID ${provider.id}."
            )
        }
        if (layer.descriptor.id != layerDescriptor.id) {
            return ExecutableResolution(
                failureDetail =
                    "Executable layer ID ${layer.descriptor.id} does not match registered layer ID ${layerDescriptor.id}."
            )
        }
        // This catches descriptors whose IDs match but whose other fields differ from the
        // registration.
        if (layer.providerDescriptor != provider || layer.descriptor != layerDescriptor) {
            return ExecutableResolution(
                failureDetail = "Executable metadata does not exactly match its registration."
            )
        }
        return ExecutableResolution(layer = layer)
    }

    // resolveExecutable sets exactly one of these two fields.
    private data class ExecutableResolution(
        val layer: DiagnosticLayer? = null,
        val failureDetail: String? = null
    )

    // Returns null when the vehicle is supported, so the next check in candidateFor's chain can
    // run.
    private fun vehicleApplicability(identity: VehicleIdentityState?): DiagnosticProviderApplicability? {
        return when (val scope = provider.supportedVehicles) {
            SupportedVehicleScope.AllVehicles -> null
            is SupportedVehicleScope.Manufacturers -> {
                // A null identity and a null make field both count as an unknown make.
                val make = identity?.makeField?.value
                when {
                    make == null -> DiagnosticProviderApplicability.IdentityInsufficient(
                        "Vehicle make is required for ${scope.label}."
                    )
                    // The comparison ignores case, so a make stored in lowercase matches a scope
                    // entry written in uppercase.
                    scope.makes.any { it.equals(make, ignoreCase = true) } -> null
                    else -> DiagnosticProviderApplicability.UnsupportedVehicle(scope.label)
                }
            }
            is SupportedVehicleScope.VerifiedPlatforms -> {
                val make = identity?.makeField?.value
                val platform = identity?.platformField?.value
                // The make is checked before the platform, so a wrong make with no platform
                // reports UnsupportedVehicle rather than IdentityInsufficient.
                when {
                    make == null -> DiagnosticProviderApplicability.IdentityInsufficient(
                        "Verified ${scope.label} platform identity is required."
                    )
                    !scope.make.equals(make, ignoreCase = true) ->
                        DiagnosticProviderApplicability.UnsupportedVehicle(scope.label)
                    platform == null -> DiagnosticProviderApplicability.IdentityInsufficient(
                        "Verified ${scope.label} platform identity is required."
                    )
                    scope.platforms.any { it.equals(platform, ignoreCase = true) } -> null
                    else -> DiagnosticProviderApplicability.UnsupportedVehicle(scope.label)
                }
            }
        }
    }

    private fun dataApplicability(context: DiagnosticProviderPlanningContext): DiagnosticProviderApplicability? =
        if (provider.dataSource.id in context.availableDiagnosticDataSourceIds) {
            null
        } else {
            DiagnosticProviderApplicability.DiagnosticDataUnavailable(provider.dataSource.id)
        }

    private fun transportApplicability(context: DiagnosticProviderPlanningContext): DiagnosticProviderApplicability? {
        val missing = provider.missingTransportCapabilities(context.transportCapabilities)
        // An empty set of missing capabilities yields null, meaning the transport check passes.
        return missing.takeIf { it.isNotEmpty() }?.let {
            DiagnosticProviderApplicability.TransportUnavailable(it)
        }
    }
}
