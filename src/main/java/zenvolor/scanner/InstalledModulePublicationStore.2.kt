package zenvolor.scanner

import com.welrivex.dashobd.diagnostics.ProbeCause
import com.welrivex.dashobd.layers.DiagnosticScanReport
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.ManifestedModuleOperation
import com.welrivex.dashobd.layers.ModuleOperationSafety
import com.welrivex.dashobd.vehicle.VehicleModule
import zenvolor.ui.modules.ModuleDtcUiState
import zenvolor.ui.modules.ModuleTileIdentity
import zenvolor.ui.modules.ModuleUiState

/**
 * Adapts the terminal evidence to the module tile state. Only read-only operations are
 * exposed for identified or readable modules.
 */
private fun InstalledModuleTerminalResult.toModuleUiState(
    observedAtMs: Long,
    providerId: String,
    readOperations: List<ManifestedModuleOperation>
): ModuleUiState = ModuleUiState(
    module = VehicleModule(
        id = reportedModuleKeys.sorted().joinToString("|"),
        label = identity?.variant ?: reportedModuleKeys.sorted().joinToString("|"),
        canonicalRequestAddress = physicalId.address.canonicalRequestAddress.orEmpty(),
        responseOrTargetAddress = physicalId.address.canonicalResponseOrTargetAddress,
        namespace = physicalId.address.namespace.name,
        readOnly = status in setOf(
            ModuleTerminalStatus.IDENTIFIED,
            ModuleTerminalStatus.READABLE_WITH_LIMITS,
        ) && readOperations.any {
            it.safety == ModuleOperationSafety.READ_ONLY
        },
        false,
        false,
    ),
    dtcCount = dtcs.size,
    recordedDtcs = dtcs.map { it.code },
    lastRefreshUtcSeconds = observedAtMs,
    status = status.name,
    inventoryProvenance = inventoryProvenance
        .sortedBy { it.name }
        .map { it.name },
    attributedTransportProviderId = providerId,
    readIdentity = when (status) {
        ModuleTerminalStatus.IDENTIFIED, ModuleTerminalStatus.READABLE_WITH_LIMITS ->
            ModuleTileIdentity(
                moduleInstanceId = physicalId,
                successfulOperations = readOperations
                    .filter { it.safety == ModuleOperationSafety.READ_ONLY }
                    .map { it.operationId },
            )
        ModuleTerminalStatus.NOT_INSTALLED,
        ModuleTerminalStatus.UNAVAILABLE,
        ModuleTerminalStatus.DENIED,
        ModuleTerminalStatus.FAILED -> null
    },
    cause = when (status) {
        ModuleTerminalStatus.IDENTIFIED,
        ModuleTerminalStatus.READABLE_WITH_LIMITS -> ProbeCause.OK
        ModuleTerminalStatus.NOT_INSTALLED,
        ModuleTerminalStatus.UNAVAILABLE -> ProbeCause.VEHICLE
        ModuleTerminalStatus.DENIED,
        ModuleTerminalStatus.FAILED -> ProbeCause.APP
    },
    dtcs = dtcs.map {
        ModuleDtcUiState(
            code = it.code,
            decodedResult = it.decoded.takeIf(String::isNotBlank),
        )
    },
)


private fun DiagnosticScanReport.immutableSnapshot(): DiagnosticScanReport =
    DiagnosticScanReport(
        blueprint = blueprint.copy(
            entries = blueprint.entries.map { entry ->
                entry.copy(
                    applicability = (entry.applicability as? LayerApplicability.Unavailable)?.let {
                        it.copy(supersededByProviders = it.supersededByProviders.toSet())
                    } ?: entry.applicability,
                    missingTransportCapabilities = entry.missingTransportCapabilities.toSet(),
                    supersededByProviderIds = entry.supersededByProviderIds.toSet(),
                    supersededWork = entry.supersededWork.toList(),
                )
            },
        ),
        decisions = decisions.map { it.copy(addressPairs = it.addressPairs.toList()) },
        layerResults = layerResults.map { layer ->
            layer.copy(
                completedModules = layer.completedModules.toList(),
                responderEvidence = layer.responderEvidence.toList(),
                moduleDiscoveryObservations = layer.moduleDiscoveryObservations.map { observation ->
                    observation.copy(
                        aliasAssertions = observation.aliasAssertions?.map {
                            it.copy(supportingObservationIds = it.supportingObservationIds?.toList())
                        },
                        manifestedOperations = observation.manifestedOperations?.toList(),
                    )
                },
            )
        },
        terminationReason = terminationReason,
        ownershipDecisions = ownershipDecisions.map { decision ->
            decision.copy(superseded = decision.superseded.toList())
        },
    )
