/*
 * Holds one snapshot of authoritative generation, current publication and historical publication
 * in a `StateFlow`, and changes it only under a single lock. The generation only moves forward.
 * Advancing it or retiring the current publication moves that publication into `historical`. A
 * build for generation N can only be published after `advanceGeneration(N)`: `publishIfCurrent`
 * accepts it only when the state's generation, the caller's expected generation and the store's
 * generation all agree and the owner callback still returns true. The file also maps terminal scan
 * results to module tiles and deep-copies scan reports.
 */
package zenvolor.scanner

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.welrivex.dashobd.diagnostics.ProbeCause
import com.welrivex.dashobd.layers.DiagnosticScanReport
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.ManifestedModuleOperation
import com.welrivex.dashobd.layers.ModuleOperationSafety
import com.welrivex.dashobd.vehicle.VehicleModule
import zenvolor.ui.modules.ModuleDtcUiState
import zenvolor.ui.modules.ModuleTileIdentity
import zenvolor.ui.modules.ModuleUiState

class InstalledModulePublicationStore(initialGeneration: Long) {
    /**
     * Each mutator reads `mutableState.value`, decides, then writes. The lock makes that
     * check-then-set atomic across threads, which a `StateFlow` assignment alone would not.
     */
    private val mutationLock = Any()
    private val mutableState = MutableStateFlow(
        InstalledModulePublicationSnapshot(
            authoritativeGeneration = initialGeneration,
            current = null,
            historical = null,
        )
    )

    /**
     * A read-only view: collectors see every snapshot written below, while only this class can
     * write.
     */
    val state: StateFlow<InstalledModulePublicationSnapshot> = mutableState.asStateFlow()

    init {
        // The property initializers have already run when this check runs. A negative value still
        // aborts construction with `IllegalArgumentException`. Zero is accepted here, although the
        // factory never builds a state for generation 0.
        require(initialGeneration >= 0) { "initialGeneration must not be negative" }
    }

    fun advanceGeneration(newGeneration: Long) {
        synchronized(mutationLock) {
            val current = mutableState.value
            // The generation must grow strictly. At generation 3, advancing to 3 or 2 throws and
            // leaves the snapshot unchanged, while advancing to 4 clears `current`.
            require(newGeneration > current.authoritativeGeneration) {
                "newGeneration must advance the authoritative generation"
            }
            mutableState.value = InstalledModulePublicationSnapshot(
                authoritativeGeneration = newGeneration,
                current = null,
                historical = current.current ?: current.historical,
            )
        }
    }

    /**
     * Keeps the generation and moves `current` into `historical`. If there is no current
     * publication, the same snapshot is returned and nothing new is emitted. The caller always
     * gets the snapshot in effect afterwards.
     */
    internal fun retireCurrentPublication(): InstalledModulePublicationSnapshot =
        synchronized(mutationLock) {
            val current = mutableState.value
            val retiredCurrent = current.current
            if (retiredCurrent == null) {
                current
            } else {
                InstalledModulePublicationSnapshot(
                    authoritativeGeneration = current.authoritativeGeneration,
                    current = null,
                    historical = retiredCurrent,
                ).also { mutableState.value = it }
            }
        }

    fun publishIfCurrent(
        expectedGeneration: Long,
        completeState: InstalledModulePublicationState,
        isPublicationOwnerCurrent: () -> Boolean = { true },
    ): InstalledModulePublishResult =
        synchronized(mutationLock) {
            // Failures come back as result values, not exceptions, and the snapshot is untouched
            // on every failure path.
            if (completeState.generation != expectedGeneration) {
                return@synchronized InstalledModulePublishFailure
                    .PublicationStateGenerationMismatch(
                        expected = expectedGeneration,
                        observed = completeState.generation,
                    )
            }
            val current = mutableState.value
            // A generation advance between building the state and this call makes it stale. For
            // example, building for 7 while the store has moved to 8 gives
            // `GenerationChangedBeforePublication(7, 8)`.
            if (current.authoritativeGeneration != expectedGeneration) {
                return@synchronized InstalledModulePublishFailure
                    .GenerationChangedBeforePublication(
                        expected = expectedGeneration,
                        current = current.authoritativeGeneration,
                    )
            }
            // The owner callback runs while the lock is held, after both generation checks. This
            // means no other change to the snapshot can happen between its answer and the write
            // below. By default it returns true.
            if (!isPublicationOwnerCurrent()) {
                return@synchronized InstalledModulePublishFailure
                    .CommercialOwnerChangedBeforePublication
            }
            // Any earlier current publication of the same generation is replaced, not moved to
            // history. `historical` is carried over unchanged.
            mutableState.value = InstalledModulePublicationSnapshot(
                authoritativeGeneration = current.authoritativeGeneration,
                current = completeState,
                historical = current.historical,
            )
            InstalledModulePublishResult.Published(completeState)
        }

    /**
     * Runs [action] only if [expected] remains the exact current publication for its generation.
     *
     * The action runs under the same lock that publication and generation changes use, so the
     * current publication cannot be replaced while it runs.
     */
    internal fun withExactCurrentPublication(
        expected: InstalledModulePublicationState,
        action: (InstalledModulePublicationState) -> Unit,
    ): Boolean = synchronized(mutationLock) {
        val snapshot = mutableState.value
        val current = snapshot.current
        // Identity is checked by reference (`!==`), so an equal but distinct instance fails. A
        // publication of the same generation that has since replaced `expected` also fails. In
        // either case the action does not run and the result is false.
        if (snapshot.authoritativeGeneration != expected.generation ||
            current == null ||
            current !== expected ||
            current.publicationId != expected.publicationId
        ) return false
        // If `action` throws, the exception propagates, and `synchronized` still releases the
        // lock.
        action(current)
        true
    }
}

/**
 * Adapts the terminal evidence to the module tile state. Only read-only operations are
 * exposed for identified or readable modules.
 */
fun InstalledModuleTerminalResult.toModuleUiState(
    observedAtMs: Long,
    providerId: String?,
    readOperations: List<ManifestedModuleOperation>
): ModuleUiState = ModuleUiState(
    module = VehicleModule(
        id = reportedModuleKeys.sorted().joinToString("|"),
        displayName = identity?.variant ?: reportedModuleKeys.sorted().joinToString("|"),
        requestAddress = physicalId.address.canonicalRequestAddress.orEmpty(),
        responseAddress = physicalId.address.canonicalResponseOrTargetAddress,
        protocol = physicalId.address.namespace.name,
        supportsReadDtc = status in setOf(
            ModuleTerminalStatus.IDENTIFIED,
            ModuleTerminalStatus.READABLE_WITH_LIMITS,
        ) && readOperations.any {
            // Reading DTCs is offered only for `IDENTIFIED` or `READABLE_WITH_LIMITS` modules that
            // have at least one `READ_ONLY` operation. An `IDENTIFIED` module whose operations are
            // all non-read-only gets false.
            it.safety == ModuleOperationSafety.READ_ONLY
        },
        false,
        false,
    ),
    dtcCount = dtcs.size,
    dtcCodes = dtcs.map { it.code },
    lastScanned = observedAtMs,
    reason = status.name,
    provenanceLabels = inventoryProvenance
        .sortedBy { it.name }
        .map { it.name },
    providerId = providerId,
    tileIdentity = when (status) {
        // Only these two statuses get a tile identity, and it lists only the `READ_ONLY` operation
        // ids. The list is empty when the module has no read-only operations.
        ModuleTerminalStatus.IDENTIFIED, ModuleTerminalStatus.READABLE_WITH_LIMITS ->
            ModuleTileIdentity(
                physicalModuleInstanceId = physicalId,
                validatedReadOnlyOperationIds = readOperations
                    .filter { it.safety == ModuleOperationSafety.READ_ONLY }
                    .map { it.operationId },
            )
        // Modules that are missing, unreachable, refused or failed get no tile identity, so they
        // expose no operations.
        ModuleTerminalStatus.NOT_INSTALLED,
        ModuleTerminalStatus.UNAVAILABLE,
        ModuleTerminalStatus.DENIED,
        ModuleTerminalStatus.FAILED -> null
    },
    verdict = when (status) {
        // Both usable statuses map to `OK`.
        ModuleTerminalStatus.IDENTIFIED,
        ModuleTerminalStatus.READABLE_WITH_LIMITS -> ProbeCause.OK
        // These statuses are put down to the vehicle side.
        ModuleTerminalStatus.NOT_INSTALLED,
        ModuleTerminalStatus.UNAVAILABLE -> ProbeCause.VEHICLE
        // These statuses are put down to the app side.
        ModuleTerminalStatus.DENIED,
        ModuleTerminalStatus.FAILED -> ProbeCause.APP
    },
    dtcDetails = dtcs.map {
        // A blank decoded text becomes a null description rather than an empty string.
        ModuleDtcUiState(
            code = it.code,
            description = it.decoded.takeIf(String::isNotBlank),
        )
    },
)


/**
 * Rebuilds the report through data-class `copy`, giving every nested list and set shown here a new
 * `List` or `Set`. Later changes to the source collections therefore do not reach the copy.
 * `terminationReason` and elements not named here are carried over as they are.
 */
fun DiagnosticScanReport.immutableSnapshot(): DiagnosticScanReport =
    DiagnosticScanReport(
        blueprint = blueprint.copy(
            entries = blueprint.entries.map { entry ->
                entry.copy(
                    applicability = (entry.applicability as? LayerApplicability.Unavailable)?.let {
                        // Only an `Unavailable` applicability has a collection to copy. Any other
                        // applicability is kept as the same value.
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
                            // The null-safe calls keep absent alias assertions and
                            // supporting-observation lists as null instead of turning them into
                            // empty lists.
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
