/*
 * Reconciles one installed-module scan with the dispatch ledger for one admitted generation,
 * producing a rejected, cancelled or reconciled outcome. reconcile passes one mutable failure list
 * through every step: validators turn each kind of raw evidence into validated records and drop
 * any record with a bad field, then cross-checks compare those records and the ledger. The list is
 * inspected only after all checks have run, so one call reports every problem. Validators must run
 * before the cross-checks that read their output, and duplicate observation ids must be gathered
 * before the identity check. With no failures, a cancelled ledger gives a cancelled outcome;
 * otherwise each physical module gets one terminal result.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.DispatchLedgerSnapshot
import com.welrivex.dashobd.layers.DispatchLedgerState
import com.welrivex.dashobd.layers.ManifestedModuleOperation
import com.welrivex.dashobd.layers.ModuleInventoryPresence
import com.welrivex.dashobd.layers.ModuleInventorySource
import com.welrivex.dashobd.layers.ModuleOperationExecution
import com.welrivex.dashobd.layers.ModuleOperationSafety
import com.welrivex.dashobd.layers.ModuleSemanticOutcome
import com.welrivex.dashobd.layers.ModuleTerminalEvidenceKind
import com.welrivex.dashobd.layers.NonDispatchDecisionEvidence
import com.welrivex.dashobd.layers.NonDispatchReason
import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionKey
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId
import com.welrivex.dashobd.layers.RawAliasAssertion
import com.welrivex.dashobd.layers.RawDispatchLedgerFailure
import com.welrivex.dashobd.layers.RawInstalledModuleScanSnapshot
import com.welrivex.dashobd.layers.RawManifestedModuleOperation
import com.welrivex.dashobd.layers.RawModuleDiscoveryObservation
import com.welrivex.dashobd.layers.RawModuleTerminalEvidence
import com.welrivex.dashobd.layers.RawNonDispatchDecisionEvidence
import com.welrivex.dashobd.layers.RawPhysicalDispatchEvidence
import com.welrivex.dashobd.layers.ValidatedModuleAddress
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.InvalidTerminalCombinationReason
import com.welrivex.dashobd.layers.ModuleAddressValidationResult
import com.welrivex.dashobd.layers.ModuleAddressValidator
import com.welrivex.dashobd.layers.ModuleDispatchFailure
import com.welrivex.dashobd.layers.PhysicalDispatchEvidence
import com.welrivex.dashobd.layers.PhysicalDispatchFailureEvidence
import com.welrivex.dashobd.layers.PhysicalModuleInstanceIdValidationResult
import com.welrivex.dashobd.layers.PhysicalTerminalEvidence
import com.welrivex.dashobd.layers.RawModuleAddress
import com.welrivex.dashobd.layers.RawModuleDispatchFailureDetail
import com.welrivex.dashobd.layers.RawModuleDtcEvidence
import com.welrivex.dashobd.layers.RawPhysicalDispatchAdmissionKey

/**
 * Holds no fields. All state for one reconciliation lives in locals and in the failure list that
 * reconcile creates and hands to each helper, so separate calls share nothing.
 */
internal object InstalledModuleReconciler {
    /**
     * Returns Rejected whenever any check added a failure, Cancelled when the ledger is CANCELLED
     * and nothing failed, and a reconciled outcome otherwise. Failures never end the run early, so
     * a snapshot with a stale generation still goes through every later check, and all resulting
     * failures are reported together.
     */
    fun reconcile(
        admittedGeneration: Long,
        snapshot: RawInstalledModuleScanSnapshot,
        ledger: DispatchLedgerSnapshot,
    ): InstalledModuleScanOutcome {
        // Shared accumulator that every validator below appends to by reference. Its contents
        // alone decide rejection at the end.
        val failures = mutableListOf<ModuleReconciliationFailure>()
        // validateGeneration only compares values, so admitted 0 with snapshot 0 and ledger 0
        // would pass it. This check rejects any non-positive admitted generation whatever the
        // evidence reports, and records no evidence identifier.
        if (admittedGeneration <= 0) {
            failures += ModuleReconciliationFailure.StaleGenerationEvidence(
                evidenceIdentifier = null,
                expectedPhysicalGeneration = admittedGeneration,
                observedPhysicalGeneration = snapshot.physicalGeneration,
            )
        }
        // A null generation also counts as stale. Example: admitted 7, snapshot 7 and ledger 6 add
        // one StaleGenerationEvidence tagged ledger and none for the snapshot.
        validateGeneration("snapshot", snapshot.physicalGeneration, admittedGeneration, failures)
        validateGeneration("ledger", ledger.physicalGeneration, admittedGeneration, failures)
        // OPEN is always rejected here, and FENCED only when it lists no failures. A FENCED ledger
        // with failures passes this check but still ends rejected, because the projection check
        // adds each ledger failure as DispatchLedgerReportedFailure.
        if (ledger.state == DispatchLedgerState.OPEN ||
            (ledger.state == DispatchLedgerState.FENCED && ledger.failures.isEmpty())
        ) {
            failures += ModuleReconciliationFailure.InvalidDispatchLedgerState(ledger.state)
        }

        // Gathers each non-blank observation id that occurs more than once and records one failure
        // per id with its total count. For example, ids a, a, a, b give one failure for a with
        // count 3. Matching is by exact string, so a padded copy counts as a different id. The
        // list later makes the identity check skip groups that hold one of these ids.
        val duplicateObservationIds = mutableListOf<String>()
        snapshot.discoveries.mapNotNull(RawModuleDiscoveryObservation::observationId)
            .filter { it.isNotBlank() }
            .forEach { id ->
                val count = snapshot.discoveries.count { it.observationId == id }
                if (count > 1 && id !in duplicateObservationIds) {
                    duplicateObservationIds += id
                    failures += ModuleReconciliationFailure.DuplicateDiscoveryObservation(id, count)
                }
            }

        // Each validator returns only the records that passed all of its own checks and logs the
        // rest as failures, so the cross-checks below see validated records only. Evidence on a
        // dropped record can still show up again as an unknown reference or a ledger mismatch.
        val discoveries = validateDiscoveries(snapshot.discoveries, admittedGeneration, failures)
        val dispatches = validateDispatches(
            raw = snapshot.physicalDispatchEvidence,
            generation = admittedGeneration,
            failures = failures,
        )
        val terminals = validateTerminals(
            raw = snapshot.terminalEvidence,
            generation = admittedGeneration,
            failures = failures,
        )
        val nonDispatch = validateNonDispatch(
            raw = snapshot.nonDispatchEvidence,
            generation = admittedGeneration,
            failures = failures,
        )
        val rawFailures = validateRawFailures(
            raw = snapshot.dispatchFailures,
            generation = admittedGeneration,
            failures = failures,
        )
        // From here on, checks compare validated records with each other and with the ledger. They
        // add failures but never remove records.
        validateReferences(discoveries, dispatches, terminals, nonDispatch, failures)
        validateDispatchMultiplicity(dispatches, failures)
        validateTerminalLinks(dispatches, terminals, ledger, failures)
        validateTerminalMultiplicity(terminals, failures)
        validateIdentityPresenceAndOperations(
            discoveries,
            dispatches,
            terminals,
            nonDispatch,
            duplicateObservationIds,
            failures,
        )
        // Takes the raw snapshot as well, because the non-dispatch projection compares the ledger
        // against the unvalidated raw decisions rather than the validated ones.
        validateLedgerProjection(snapshot, ledger, dispatches, terminals, rawFailures, failures)

        // Rejection takes priority: a cancelled ledger that also produced any failure is reported
        // as rejected, not cancelled.
        NonEmptyList.from(failures)?.let { return rejected(admittedGeneration, it) }
        if (ledger.state == DispatchLedgerState.CANCELLED) {
            // A single CANCELLED_DISPATCH_AMBIGUOUS entry marks the whole run ambiguous. Any other
            // mix, including an empty cancellation list, counts as cancelled before send.
            val state = if (ledger.cancellationEvidence.any {
                    it.execution == ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS
                }
            ) {
                CancelledDispatchState.CANCELLED_DISPATCH_AMBIGUOUS
            } else {
                CancelledDispatchState.CANCELLED_BEFORE_SEND
            }
            return cancelled(admittedGeneration, state)
        }
        // Reached only with no failures and a ledger state that passed the checks above and is not
        // CANCELLED, so the validated lists agree with the ledger.
        return buildReconciled(admittedGeneration, discoveries, terminals, ledger)
    }

    /**
     * Builds the rejected outcome and its report model from the same generation and failure list.
     * reconcile calls it once with everything it gathered.
     */
    internal fun rejected(
        generation: Long,
        failures: NonEmptyList<ModuleReconciliationFailure>,
    ): InstalledModuleScanOutcome.Rejected {
        val model = RejectedReportModel(generation, failures)
        return RejectedOutcome(generation, failures, model)
    }

    /**
     * Pairs the cancelled dispatch state with a matching report model. No module results are built
     * on this path.
     */
    internal fun cancelled(
        generation: Long,
        dispatchState: CancelledDispatchState,
    ): InstalledModuleScanOutcome.Cancelled {
        val model = CancelledReportModel(generation, dispatchState)
        return CancelledOutcome(generation, dispatchState, model)
    }

    /**
     * Adds one StaleGenerationEvidence when the observed generation is missing or differs.
     * Equality alone passes, so any sign check is the caller's job.
     */
    private fun validateGeneration(
        evidenceId: String?,
        observed: Long?,
        expected: Long,
        failures: MutableList<ModuleReconciliationFailure>,
    ) {
        if (observed == null || observed != expected) {
            failures += ModuleReconciliationFailure.StaleGenerationEvidence(
                evidenceIdentifier = evidenceId,
                expectedPhysicalGeneration = expected,
                observedPhysicalGeneration = observed,
            )
        }
    }

    /**
     * Checks every field of each observation and reports each problem separately instead of
     * stopping at the first one, tracking overall validity in ok. Only an observation whose every
     * field, alias and manifest entry passed becomes a ValidDiscovery. Aliases or operations that
     * passed on a rejected observation are discarded along with it.
     */
    private fun validateDiscoveries(
        raw: List<RawModuleDiscoveryObservation>,
        generation: Long,
        failures: MutableList<ModuleReconciliationFailure>,
    ): List<ValidDiscovery> {
        val valid = mutableListOf<ValidDiscovery>()
        raw.forEach { source ->
            var ok = true
            // Blank ids are treated the same as missing ones.
            val observationId = source.observationId?.takeIf(String::isNotBlank)
            if (observationId == null) {
                ok = false
                failures += invalidDiscovery(
                    source,
                    "observationId",
                    InvalidDiscoveryReason.MISSING_OBSERVATION_ID,
                )
            }
            val sourceGeneration = source.physicalGeneration
            // Non-positive values are malformed, and positive values that differ are stale.
            // Example with admitted 7: source 0 gives INVALID_GENERATION, 6 gives
            // StaleGenerationEvidence with observed 6, and 7 passes.
            if (sourceGeneration == null || sourceGeneration <= 0) {
                ok = false
                failures += invalidDiscovery(
                    source,
                    "physicalGeneration",
                    InvalidDiscoveryReason.INVALID_GENERATION,
                )
            } else if (sourceGeneration != generation) {
                ok = false
                failures += ModuleReconciliationFailure.StaleGenerationEvidence(
                    evidenceIdentifier = observationId,
                    expectedPhysicalGeneration = generation,
                    observedPhysicalGeneration = sourceGeneration,
                )
            }
            // Matches the raw string against enum names exactly and case-sensitively. A null
            // source and an unrecognised name both end as UNKNOWN_SOURCE.
            val source0 = source.source?.let { value ->
                ModuleInventorySource.entries.firstOrNull { it.name == value }
            }
            if (source0 == null) {
                ok = false
                failures += invalidDiscovery(
                    source,
                    "source",
                    InvalidDiscoveryReason.UNKNOWN_SOURCE,
                )
            }
            // validateAddress records its own InvalidPhysicalAddress failure, so the null-address
            // branch below only clears ok and adds no second failure. A missing raw address is
            // reported here instead.
            val address = source.rawAddress?.let {
                validateAddress(observationId, it, failures)
            }
            if (source.rawAddress == null) {
                ok = false
                failures += invalidDiscovery(
                    source,
                    "rawAddress",
                    InvalidDiscoveryReason.MISSING_ADDRESS,
                )
            } else if (address == null) {
                ok = false
            }
            // The id is built from the observation's own generation even when that generation is
            // stale. The stale case already fails through ok.
            val physicalId = if (address != null &&
                sourceGeneration != null &&
                sourceGeneration > 0
            ) {
                physicalId(sourceGeneration, address)
            } else {
                null
            }
            if (address != null && physicalId == null) ok = false
            // Blank module keys count as missing.
            val reportedModuleKey = source.reportedModuleKey?.takeIf(String::isNotBlank)
            if (reportedModuleKey == null) {
                ok = false
                failures += invalidDiscovery(
                    source,
                    "reportedModuleKey",
                    InvalidDiscoveryReason.MISSING_MODULE_KEY,
                )
            }
            // Unlike source, presence tells a missing value (MISSING_PRESENCE) apart from an
            // unknown name (UNKNOWN_PRESENCE).
            val presence = source.presence?.let { value ->
                ModuleInventoryPresence.entries.firstOrNull { it.name == value }
            }
            if (source.presence == null) {
                ok = false
                failures += invalidDiscovery(
                    source,
                    "presence",
                    InvalidDiscoveryReason.MISSING_PRESENCE,
                )
            } else if (presence == null) {
                ok = false
                failures += invalidDiscovery(
                    source,
                    "presence",
                    InvalidDiscoveryReason.UNKNOWN_PRESENCE,
                )
            }
            // A live direct scan may not claim that a module is absent. The failure needs an
            // observation id, and an observation without one has already failed on
            // MISSING_OBSERVATION_ID.
            if (source0 == ModuleInventorySource.LIVE_DIRECT_SCAN &&
                presence == ModuleInventoryPresence.NOT_INSTALLED &&
                observationId != null
            ) {
                ok = false
                failures += ModuleReconciliationFailure.InvalidPresenceForSource(
                    observationId,
                    source0,
                    presence,
                )
            }

            // A null alias list is a shape failure, while an empty list is valid. Each alias is
            // checked against this observation's id and validated address and against the admitted
            // generation, and validateAlias records its own failures.
            val aliases = mutableListOf<ValidAlias>()
            val rawAliases = source.aliasAssertions
            if (rawAliases == null) {
                ok = false
                failures += invalidDiscovery(
                    source,
                    "aliasAssertions",
                    InvalidDiscoveryReason.INVALID_ALIAS_SHAPE,
                )
            } else {
                rawAliases.forEach { alias ->
                    val valid0 = validateAlias(
                        alias = alias,
                        parentId = observationId,
                        parentAddress = address,
                        generation = generation,
                        failures = failures,
                    )
                    if (valid0 == null) ok = false else aliases += valid0
                }
            }
            // Each manifest entry that fails adds its own INVALID_MANIFEST_SHAPE failure, so two
            // bad entries on one observation produce two identical failures. A null list adds one.
            val operations = mutableListOf<ValidManifestOperation>()
            val rawOperations = source.manifestedOperations
            if (rawOperations == null) {
                ok = false
                failures += invalidDiscovery(
                    source,
                    "manifestedOperations",
                    InvalidDiscoveryReason.INVALID_MANIFEST_SHAPE,
                )
            } else {
                rawOperations.forEach { operation ->
                    val valid0 = validateManifest(operation)
                    if (valid0 == null) {
                        ok = false
                        failures += invalidDiscovery(
                            source,
                            "manifestedOperations",
                            InvalidDiscoveryReason.INVALID_MANIFEST_SHAPE,
                        )
                    } else {
                        operations += valid0
                    }
                }
            }
            // These null checks repeat what ok already guarantees. They let the compiler treat the
            // locals as non-null when building the record.
            if (ok && observationId != null && sourceGeneration != null &&
                source0 != null && address != null && physicalId != null &&
                reportedModuleKey != null && presence != null
            ) {
                valid += ValidDiscovery(
                    observationId = observationId,
                    physicalGeneration = sourceGeneration,
                    source = source0,
                    address = address,
                    physicalId = physicalId,
                    reportedModuleKey = reportedModuleKey,
                    aliases = aliases.toList(),
                    presence = presence,
                    operations = operations.toList(),
                )
            }
        }
        return valid.toList()
    }

    /**
     * Validates one alias of a discovery and returns it, or returns null after recording failures.
     * Generation is checked first, and a mismatch returns at once without any shape checks.
     * Failures carry the parent observation id because aliases have none of their own. The
     * generation is compared with the admitted one, not with the parent's.
     */
    private fun validateAlias(
        alias: RawAliasAssertion,
        parentId: String?,
        parentAddress: ValidatedModuleAddress?,
        generation: Long,
        failures: MutableList<ModuleReconciliationFailure>,
    ): ValidAlias? {
        val sourceGeneration = alias.physicalGeneration
        if (sourceGeneration == null || sourceGeneration != generation) {
            failures += ModuleReconciliationFailure.StaleGenerationEvidence(
                evidenceIdentifier = parentId,
                expectedPhysicalGeneration = generation,
                observedPhysicalGeneration = sourceGeneration,
            )
            return null
        }
        // An invalid alias address is logged by validateAddress and then again as
        // INVALID_ALIAS_SHAPE below, because the null address also fails the shape test.
        val address = alias.rawAddress?.let { validateAddress(parentId, it, failures) }
        val left = alias.leftModuleKey?.takeIf(String::isNotBlank)
        val right = alias.rightModuleKey?.takeIf(String::isNotBlank)
        val supporting = alias.supportingObservationIds
        val source0 = alias.evidenceKind
        // The evidence kind must equal one of the two literal strings exactly; null or any other
        // text fails.
        val sourceOk = source0 == "ZENVOLOR_LIVE_EXPLICIT" || source0 == "SYNTHETIC_NO_WIRE"
        // Requires exactly two supporting ids, both non-blank and different from each other.
        // Examples: [o1, o2] passes, while [o1, o1] or [o1] fails.
        val supportingOk = supporting != null && supporting.size == 2 &&
            supporting.all { it.isNotBlank() } &&
            supporting[0] != supporting[1]
        // The alias must point at the same validated address as its parent observation and must
        // name two different non-blank module keys.
        if (address == null || parentAddress == null || address != parentAddress ||
            left == null || right == null || left == right ||
            !supportingOk || !sourceOk
        ) {
            failures += ModuleReconciliationFailure.InvalidDiscoveryObservation(
                observationId = parentId,
                fieldPath = "aliasAssertions",
                reason = InvalidDiscoveryReason.INVALID_ALIAS_SHAPE,
            )
            return null
        }
        // These requireNotNull calls cannot throw: supportingOk implies that supporting is
        // non-null, and sourceOk can only hold when source0 equals one of the literals.
        return ValidAlias(
            physicalGeneration = sourceGeneration,
            address = address,
            leftModuleKey = left,
            rightModuleKey = right,
            supportingObservationIds = requireNotNull(supporting).toList(),
            evidenceKind = requireNotNull(source0),
        )
    }

    /**
     * Returns null without recording anything, leaving the caller to add the failure. The
     * operation id must be non-blank and at most 128 characters, the same rule as operationId
     * below, and safety must be an exact enum name.
     */
    private fun validateManifest(
        raw: RawManifestedModuleOperation,
    ): ValidManifestOperation? {
        val id = raw.operationId
            ?.takeIf { it.isNotBlank() && it.length <= 128 }
            ?: return null
        val safety = raw.safety?.let { value ->
            ModuleOperationSafety.entries.firstOrNull { it.name == value }
        } ?: return null
        return ValidManifestOperation(DiagnosticProviderOperationId(id), safety)
    }

    /**
     * Validates dispatch records. A missing dispatch id, operation id or provider id is reported
     * as a DISPATCH projection field mismatch rather than a discovery failure. A record whose
     * generation is positive but stale is still returned, because the keep condition asks only for
     * a positive generation. Its stale failure already forces rejection, and later checks may add
     * more failures about it.
     */
    private fun validateDispatches(
        raw: List<RawPhysicalDispatchEvidence>,
        generation: Long,
        failures: MutableList<ModuleReconciliationFailure>,
    ): List<ValidDispatch> {
        val valid = mutableListOf<ValidDispatch>()
        raw.forEach { source ->
            val dispatchId = source.dispatchId?.takeIf(String::isNotBlank)
            val sourceGeneration = source.physicalGeneration
            if (sourceGeneration == null || sourceGeneration != generation) {
                failures += ModuleReconciliationFailure.StaleGenerationEvidence(
                    evidenceIdentifier = dispatchId,
                    expectedPhysicalGeneration = generation,
                    observedPhysicalGeneration = sourceGeneration,
                )
            }
            val address = source.rawAddress?.let {
                validateAddress(dispatchId, it, failures)
            }
            val physicalId = if (address != null &&
                sourceGeneration != null &&
                sourceGeneration > 0
            ) {
                physicalId(sourceGeneration, address)
            } else {
                null
            }
            // Blank or over-long operation ids and blank provider ids come back as null.
            val operation = operationId(source.operationId)
            val provider = providerId(source.providerId)
            if (dispatchId == null || operation == null || provider == null) {
                failures += projectionMismatch(
                    DispatchLedgerProjectionRecordKind.DISPATCH,
                    dispatchId,
                    DispatchLedgerProjectionMismatchReason.FIELD_MISMATCH,
                )
            }
            if (dispatchId != null && sourceGeneration != null &&
                sourceGeneration > 0 && address != null && physicalId != null &&
                operation != null && provider != null
            ) {
                valid += ValidDispatch(
                    dispatchId = dispatchId,
                    physicalGeneration = sourceGeneration,
                    address = address,
                    physicalId = physicalId,
                    operationId = operation,
                    providerId = provider,
                )
            }
        }
        return valid.toList()
    }

    /**
     * Validates terminal evidence. Besides the per-field checks it runs terminalCombination, and
     * any incoherence found there keeps the record out of the result. As with dispatches, a
     * positive but stale generation still lets a record be kept once its stale failure is logged.
     */
    private fun validateTerminals(
        raw: List<RawModuleTerminalEvidence>,
        generation: Long,
        failures: MutableList<ModuleReconciliationFailure>,
    ): List<ValidTerminal> {
        val valid = mutableListOf<ValidTerminal>()
        raw.forEach { source ->
            val evidenceId = source.evidenceId?.takeIf(String::isNotBlank)
            val dispatchId = source.dispatchId?.takeIf(String::isNotBlank)
            val sourceGeneration = source.physicalGeneration
            // The failure keeps the raw dispatch id, so a blank id is reported as given rather
            // than as null.
            if (dispatchId == null) {
                failures += ModuleReconciliationFailure.TerminalWithoutDispatch(
                    evidenceId = evidenceId,
                    dispatchId = source.dispatchId,
                )
            }
            if (sourceGeneration == null || sourceGeneration != generation) {
                failures += ModuleReconciliationFailure.StaleGenerationEvidence(
                    evidenceIdentifier = evidenceId,
                    expectedPhysicalGeneration = generation,
                    observedPhysicalGeneration = sourceGeneration,
                )
            }
            val address = source.rawAddress?.let {
                validateAddress(evidenceId, it, failures)
            }
            val physicalId = if (address != null &&
                sourceGeneration != null &&
                sourceGeneration > 0
            ) {
                physicalId(sourceGeneration, address)
            } else {
                null
            }
            val operation = operationId(source.operationId)
            val provider = providerId(source.providerId)
            val execution = source.execution?.let { value ->
                ModuleOperationExecution.entries.firstOrNull { it.name == value }
            }
            val semantic = source.semanticOutcome?.let { value ->
                ModuleSemanticOutcome.entries.firstOrNull { it.name == value }
            }
            val outcome = source.outcome?.let { value ->
                ModuleTerminalEvidenceKind.entries.firstOrNull { it.name == value }
            }
            // Evaluated even when ids are missing. terminalCombination itself reports a blank
            // evidence id as INVALID_EVIDENCE_ID, so such a record logs both that and any other id
            // failures.
            val combination = terminalCombination(source, execution, semantic, outcome)
            if (combination != null) {
                failures += ModuleReconciliationFailure.InvalidTerminalEvidenceCombination(
                    evidenceId,
                    combination,
                )
            }
            // Missing operation or provider ids are reported as a link mismatch naming the missing
            // fields, but only when both an evidence id and a dispatch id exist to label it.
            // Otherwise the missing-id failures logged above already cover the record.
            if (operation == null || provider == null) {
                val mismatched = buildSet {
                    if (operation == null) add(TerminalDispatchLinkField.OPERATION_ID)
                    if (provider == null) add(TerminalDispatchLinkField.PROVIDER_ID)
                }
                if (evidenceId != null && dispatchId != null) {
                    failures += ModuleReconciliationFailure.TerminalDispatchMismatch(
                        evidenceId,
                        dispatchId,
                        mismatched,
                    )
                }
            }
            // A record is kept only when every field is valid and the combination is coherent.
            // Every reason for dropping it has already been recorded as a failure.
            if (evidenceId == null || dispatchId == null || sourceGeneration == null ||
                sourceGeneration <= 0 || address == null || physicalId == null ||
                operation == null || provider == null || execution == null ||
                semantic == null || outcome == null || combination != null
            ) {
                return@forEach
            }
            // requireNotNull cannot throw here: with no combination failure, IDENTITY_VALID
            // implies that variant, software and identity source are all non-blank. Values are
            // trimmed before they are stored.
            val identity = if (semantic == ModuleSemanticOutcome.IDENTITY_VALID) {
                ValidatedModuleIdentity(
                    variant = requireNotNull(source.variant).trim(),
                    software = requireNotNull(source.software).trim(),
                    identitySource = requireNotNull(source.identitySource).trim(),
                )
            } else {
                null
            }
            // A coherent combination implies a non-null DTC list. That list is empty unless the
            // semantic is DTC_SET_VALID, in which case every entry has non-blank code, source and
            // decoded text, so requireNotNull cannot throw. Fields are trimmed.
            val dtcs = (source.dtcs ?: emptyList()).map { dtc ->
                ModuleDtcEvidence(
                    code = requireNotNull(dtc.code).trim(),
                    source = requireNotNull(dtc.source).trim(),
                    decoded = requireNotNull(dtc.decoded).trim(),
                )
            }
            valid += ValidTerminal(
                evidenceId = evidenceId,
                dispatchId = dispatchId,
                physicalGeneration = sourceGeneration,
                address = address,
                physicalId = physicalId,
                operationId = operation,
                providerId = provider,
                execution = execution,
                semantic = semantic,
                outcome = outcome,
                reasonCode = source.reasonCode,
                identity = identity,
                dtcs = dtcs,
            )
        }
        return valid.toList()
    }

    /**
     * Validates non-dispatch decisions. A missing id, operation or provider, or an unknown reason,
     * is folded into one InvalidDiscoveryObservation at path nonDispatchEvidence with reason
     * INVALID_MANIFEST_SHAPE. Unlike dispatches and terminals, a stale record is never kept, and
     * kept records are stamped with the admitted generation.
     */
    private fun validateNonDispatch(
        raw: List<RawNonDispatchDecisionEvidence>,
        generation: Long,
        failures: MutableList<ModuleReconciliationFailure>,
    ): List<ValidNonDispatch> {
        val valid = mutableListOf<ValidNonDispatch>()
        raw.forEach { source ->
            val evidenceId = source.evidenceId?.takeIf(String::isNotBlank)
            val sourceGeneration = source.physicalGeneration
            if (sourceGeneration == null || sourceGeneration != generation) {
                failures += ModuleReconciliationFailure.StaleGenerationEvidence(
                    evidenceIdentifier = evidenceId,
                    expectedPhysicalGeneration = generation,
                    observedPhysicalGeneration = sourceGeneration,
                )
            }
            val address = source.rawAddress?.let {
                validateAddress(evidenceId, it, failures)
            }
            val physicalId = if (address != null &&
                sourceGeneration != null &&
                sourceGeneration > 0
            ) {
                physicalId(sourceGeneration, address)
            } else {
                null
            }
            val operation = operationId(source.operationId)
            val provider = providerId(source.providerId)
            val reason = source.reason?.let { value ->
                NonDispatchReason.entries.firstOrNull { it.name == value }
            }
            if (evidenceId == null || operation == null || provider == null ||
                reason == null
            ) {
                failures += ModuleReconciliationFailure.InvalidDiscoveryObservation(
                    observationId = evidenceId,
                    fieldPath = "nonDispatchEvidence",
                    reason = InvalidDiscoveryReason.INVALID_MANIFEST_SHAPE,
                )
                return@forEach
            }
            // Generation and address problems are already reported above.
            if (sourceGeneration == null || sourceGeneration != generation ||
                address == null || physicalId == null
            ) {
                return@forEach
            }
            valid += ValidNonDispatch(
                evidenceId = evidenceId,
                physicalGeneration = generation,
                address = address,
                physicalId = physicalId,
                operationId = operation,
                providerId = provider,
                reason = reason,
            )
        }
        return valid.toList()
    }

    /**
     * Validates raw ledger failure records. A repeated evidence id is reported once, with the same
     * failure type and path as a missing id. Both copies are still kept, which later turns the
     * matching ledger failure into a FIELD_MISMATCH because it finds more than one mirror.
     */
    private fun validateRawFailures(
        raw: List<RawDispatchLedgerFailure>,
        generation: Long,
        failures: MutableList<ModuleReconciliationFailure>,
    ): List<ValidRawFailure> {
        val valid = mutableListOf<ValidRawFailure>()
        val duplicateEvidenceIds = mutableListOf<String>()
        raw.forEach { source ->
            val evidenceId = source.evidenceId?.takeIf(String::isNotBlank)
            if (evidenceId == null) {
                failures += ModuleReconciliationFailure.InvalidDispatchFailureEvidence(
                    evidenceId = source.evidenceId,
                    fieldPath = "evidenceId",
                )
            }
            if (evidenceId != null) {
                // Counts by exact raw id, so a copy padded with spaces is not counted as a
                // duplicate.
                val duplicateCount = raw.count { it.evidenceId == evidenceId }
                if (duplicateCount > 1 && evidenceId !in duplicateEvidenceIds) {
                    duplicateEvidenceIds += evidenceId
                    failures += ModuleReconciliationFailure.InvalidDispatchFailureEvidence(
                        evidenceId = evidenceId,
                        fieldPath = "evidenceId",
                    )
                }
            }
            val sourceGeneration = source.physicalGeneration
            if (sourceGeneration == null || sourceGeneration != generation) {
                failures += ModuleReconciliationFailure.StaleGenerationEvidence(
                    evidenceIdentifier = evidenceId,
                    expectedPhysicalGeneration = generation,
                    observedPhysicalGeneration = source.physicalGeneration,
                )
            }
            val detail = source.detail
            // A null detail and a blank failure type produce the same failure at path detail.
            if (detail == null || detail.failureType.isNullOrBlank()) {
                failures += ModuleReconciliationFailure.InvalidDispatchFailureEvidence(
                    evidenceId = evidenceId,
                    fieldPath = "detail",
                )
            }
            if (evidenceId == null || sourceGeneration == null ||
                sourceGeneration != generation || detail == null ||
                detail.failureType.isNullOrBlank()
            ) {
                return@forEach
            }
            // The dispatch id is copied as given, possibly null or blank. It is only ever compared
            // with the ledger's value in matches.
            valid += ValidRawFailure(
                evidenceId = evidenceId,
                physicalGeneration = generation,
                dispatchId = source.dispatchId,
                detail = detail,
            )
        }
        return valid.toList()
    }

    /**
     * Every kept dispatch, terminal and non-dispatch decision must share a physical id with some
     * kept discovery. Because invalid discoveries are dropped, evidence for a module whose only
     * observation failed validation is also reported as an unknown reference.
     */
    private fun validateReferences(
        discoveries: List<ValidDiscovery>,
        dispatches: List<ValidDispatch>,
        terminals: List<ValidTerminal>,
        nonDispatch: List<ValidNonDispatch>,
        failures: MutableList<ModuleReconciliationFailure>,
    ) {
        dispatches.forEach { dispatch ->
            if (discoveries.none { it.physicalId == dispatch.physicalId }) {
                failures += ModuleReconciliationFailure.UnknownPhysicalModuleReference(
                    evidenceIdentifier = dispatch.dispatchId,
                    address = dispatch.address,
                )
            }
        }
        terminals.forEach { terminal ->
            if (discoveries.none { it.physicalId == terminal.physicalId }) {
                failures += ModuleReconciliationFailure.UnknownPhysicalModuleReference(
                    evidenceIdentifier = terminal.evidenceId,
                    address = terminal.address,
                )
            }
        }
        nonDispatch.forEach { decision ->
            if (discoveries.none { it.physicalId == decision.physicalId }) {
                failures += ModuleReconciliationFailure.UnknownPhysicalModuleReference(
                    evidenceIdentifier = decision.evidenceId,
                    address = decision.address,
                )
            }
        }
    }

    /**
     * First reports any dispatch id used more than once, once per id with its count. Then it
     * groups dispatches by generation, address and operation, and treats a group with at least two
     * different dispatch ids as duplicated physical work. Example: d1 and d2 at generation 5, same
     * address, operation read give DuplicatePhysicalWork with count 2. A d1 repeated twice gives
     * only DuplicateOperationEvidence.
     */
    private fun validateDispatchMultiplicity(
        dispatches: List<ValidDispatch>,
        failures: MutableList<ModuleReconciliationFailure>,
    ) {
        val duplicateDispatchIds = mutableListOf<String>()
        dispatches.forEach { dispatch ->
            val count = dispatches.count { it.dispatchId == dispatch.dispatchId }
            if (count > 1 && dispatch.dispatchId !in duplicateDispatchIds) {
                duplicateDispatchIds += dispatch.dispatchId
                failures += ModuleReconciliationFailure.DuplicateOperationEvidence(
                    dispatchId = dispatch.dispatchId,
                    count = count,
                )
            }
        }
        val duplicateKeys = mutableListOf<PhysicalDispatchAdmissionKey>()
        dispatches.forEach { dispatch ->
            val key = PhysicalDispatchAdmissionKey(
                physicalGeneration = dispatch.physicalGeneration,
                address = dispatch.address,
                operationId = dispatch.operationId,
            )
            // Quadratic in the number of dispatches, since each record rescans the whole list.
            val group = dispatches.filter {
                it.physicalGeneration == dispatch.physicalGeneration &&
                    it.address == dispatch.address &&
                    it.operationId == dispatch.operationId
            }
            val dispatchIds = group.map(ValidDispatch::dispatchId).toSet()
            if (group.size > 1 && dispatchIds.size > 1 && key !in duplicateKeys) {
                duplicateKeys += key
                failures += ModuleReconciliationFailure.DuplicatePhysicalWork(
                    key = key,
                    count = group.size,
                )
            }
        }
    }

    /**
     * Each terminal must refer to exactly one dispatch in the ledger, counted on the ledger's
     * evidence rather than on the raw snapshot. When exactly one validated raw dispatch has the
     * same id, its generation, address, operation and provider must equal the terminal's. With
     * zero or several raw matches the field comparison is skipped, and the projection and
     * multiplicity checks handle those cases.
     */
    private fun validateTerminalLinks(
        dispatches: List<ValidDispatch>,
        terminals: List<ValidTerminal>,
        ledger: DispatchLedgerSnapshot,
        failures: MutableList<ModuleReconciliationFailure>,
    ) {
        terminals.forEach { terminal ->
            val rawCount = ledger.physicalDispatchEvidence.count {
                it.dispatchId == terminal.dispatchId
            }
            if (rawCount != 1) {
                failures += ModuleReconciliationFailure.TerminalWithoutDispatch(
                    evidenceId = terminal.evidenceId,
                    dispatchId = terminal.dispatchId,
                )
            }
            val matches = dispatches.filter { it.dispatchId == terminal.dispatchId }
            if (matches.size == 1) {
                val dispatch = matches.single()
                val mismatched = buildSet {
                    if (terminal.physicalGeneration != dispatch.physicalGeneration) {
                        add(TerminalDispatchLinkField.PHYSICAL_GENERATION)
                    }
                    if (terminal.address != dispatch.address) {
                        add(TerminalDispatchLinkField.PHYSICAL_ADDRESS)
                    }
                    if (terminal.operationId != dispatch.operationId) {
                        add(TerminalDispatchLinkField.OPERATION_ID)
                    }
                    if (terminal.providerId != dispatch.providerId) {
                        add(TerminalDispatchLinkField.PROVIDER_ID)
                    }
                }
                if (mismatched.isNotEmpty()) {
                    failures += ModuleReconciliationFailure.TerminalDispatchMismatch(
                        evidenceId = terminal.evidenceId,
                        dispatchId = terminal.dispatchId,
                        mismatchedFields = mismatched,
                    )
                }
            }
        }
    }

    /**
     * Checks three things. An evidence id used by more than one terminal is reported as a TERMINAL
     * projection field mismatch. More than one terminal for the same dispatch is reported as
     * duplicate terminal evidence. Terminals for the same module and operation that disagree on
     * outcome are a conflict. Example: two terminals on one module for operation read, one
     * IDENTITY and one TIMEOUT, give one ConflictingTerminalEvidence listing both outcomes.
     */
    private fun validateTerminalMultiplicity(
        terminals: List<ValidTerminal>,
        failures: MutableList<ModuleReconciliationFailure>,
    ) {
        val duplicateTerminalIds = mutableListOf<String>()
        val evidenceDuplicateIds = mutableListOf<String>()
        terminals.forEach { terminal ->
            val evidenceCount = terminals.count { it.evidenceId == terminal.evidenceId }
            if (evidenceCount > 1 && terminal.evidenceId !in evidenceDuplicateIds) {
                evidenceDuplicateIds += terminal.evidenceId
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.TERMINAL,
                    evidenceId = terminal.evidenceId,
                    reason = DispatchLedgerProjectionMismatchReason.FIELD_MISMATCH,
                )
            }
            val count = terminals.count { it.dispatchId == terminal.dispatchId }
            if (count > 1 && terminal.dispatchId !in duplicateTerminalIds) {
                duplicateTerminalIds += terminal.dispatchId
                failures += ModuleReconciliationFailure.DuplicateTerminalEvidence(
                    dispatchId = terminal.dispatchId,
                    count = count,
                )
            }
        }
        val conflicts = mutableListOf<PhysicalDispatchAdmissionKey>()
        terminals.forEach { terminal ->
            val key = PhysicalDispatchAdmissionKey(
                physicalGeneration = terminal.physicalGeneration,
                address = terminal.address,
                operationId = terminal.operationId,
            )
            // The group is selected by physical id and operation, while the deduplication key is
            // built from generation, address and operation.
            val group = terminals.filter {
                it.physicalId == terminal.physicalId &&
                    it.operationId == terminal.operationId
            }
            val outcomes = group.map(ValidTerminal::outcome).toSet()
            if (outcomes.size > 1 && key !in conflicts) {
                conflicts += key
                failures += ModuleReconciliationFailure.ConflictingTerminalEvidence(
                    physicalId = terminal.physicalId,
                    operationId = terminal.operationId,
                    outcomes = outcomes,
                )
            }
        }
    }

    /**
     * Examines each distinct physical module once, over all discoveries that share its physical
     * id. It checks four things: differing reported keys must be tied together by aliases,
     * presence must agree, no operation may be declared with two safeties, and an absent module
     * may have no operations or evidence attached.
     */
    private fun validateIdentityPresenceAndOperations(
        discoveries: List<ValidDiscovery>,
        dispatches: List<ValidDispatch>,
        terminals: List<ValidTerminal>,
        nonDispatch: List<ValidNonDispatch>,
        duplicateObservationIds: List<String>,
        failures: MutableList<ModuleReconciliationFailure>,
    ) {
        val checked = mutableListOf<PhysicalModuleInstanceId>()
        discoveries.forEach { discovery ->
            if (discovery.physicalId in checked) return@forEach
            checked += discovery.physicalId
            val group = discoveries.filter { it.physicalId == discovery.physicalId }
            val keys = group.map(ValidDiscovery::reportedModuleKey).toSet()
            // Groups that contain a duplicated observation id skip the alias and key check. Those
            // groups are already rejected by their duplicate failure.
            val trustedGroup = group.none {
                it.observationId in duplicateObservationIds
            }
            if (trustedGroup) {
                val aliasEdges = mutableListOf<Pair<String, String>>()
                var incompatibleAlias = false
                // An alias is usable only when, among its two supporting observations in this
                // group, exactly one reports the left key and exactly one reports the right key,
                // and the alias address equals the module's address. Any unusable alias marks the
                // whole group ambiguous.
                group.forEach { first ->
                    first.aliases.forEach { alias ->
                        val leftMirrors = group.count {
                            it.observationId in alias.supportingObservationIds &&
                                it.reportedModuleKey == alias.leftModuleKey
                        }
                        val rightMirrors = group.count {
                            it.observationId in alias.supportingObservationIds &&
                                it.reportedModuleKey == alias.rightModuleKey
                        }
                        if (leftMirrors != 1 || rightMirrors != 1 ||
                            alias.address != discovery.address
                        ) {
                            incompatibleAlias = true
                        } else {
                            aliasEdges += alias.leftModuleKey to alias.rightModuleKey
                        }
                    }
                }
                // Several keys must form one connected alias graph. Example: keys {A, B} with an
                // alias A–B backed by o1 reporting A and o2 reporting B passes, while keys {A, B,
                // C} with only that alias leave C unreachable and fail. A single key needs no
                // alias, but the group still fails if any of its aliases is unusable.
                if (incompatibleAlias || (keys.size > 1 && !connected(keys, aliasEdges))) {
                    failures += ModuleReconciliationFailure.AmbiguousModuleIdentity(
                        physicalId = discovery.physicalId,
                        reportedModuleKeys = keys,
                    )
                }
            }
            // All observations of one module must agree on presence.
            val presences = group.map(ValidDiscovery::presence).toSet()
            if (presences.size > 1) {
                failures += ModuleReconciliationFailure.PresenceConflict(
                    physicalId = discovery.physicalId,
                    presences = presences,
                )
            }
            // Collects the operations from every observation in the group and reports any
            // operation declared with more than one safety. The loop visits each declaration, but
            // scanning the failure list keeps it to one failure per module and operation.
            val operations = group.flatMap(ValidDiscovery::operations)
            operations.map(ValidManifestOperation::operationId).forEach { operation ->
                val safeties = operations.filter {
                    it.operationId == operation
                }.map(ValidManifestOperation::safety).toSet()
                if (safeties.size > 1 && failures.none {
                        it is ModuleReconciliationFailure.OperationMutabilityConflict &&
                            it.physicalId == discovery.physicalId &&
                            it.operationId == operation
                    }
                ) {
                    failures += ModuleReconciliationFailure.OperationMutabilityConflict(
                        physicalId = discovery.physicalId,
                        operationId = operation,
                        safeties = safeties,
                    )
                }
            }
            // When every observation says NOT_INSTALLED, each manifested operation, dispatch,
            // terminal and non-dispatch decision on the module adds its own failure, so an
            // operation declared twice is reported twice.
            if (presences.size == 1 &&
                presences.single() == ModuleInventoryPresence.NOT_INSTALLED
            ) {
                operations.forEach { operation ->
                    failures += ModuleReconciliationFailure.OperationForAbsentModule(
                        physicalId = discovery.physicalId,
                        operationId = operation.operationId,
                    )
                }
                dispatches.filter { it.physicalId == discovery.physicalId }.forEach { dispatch ->
                    failures += ModuleReconciliationFailure.OperationForAbsentModule(
                        physicalId = discovery.physicalId,
                        operationId = dispatch.operationId,
                    )
                }
                terminals.filter { it.physicalId == discovery.physicalId }.forEach { terminal ->
                    failures += ModuleReconciliationFailure.OperationForAbsentModule(
                        physicalId = discovery.physicalId,
                        operationId = terminal.operationId,
                    )
                }
                nonDispatch.filter { it.physicalId == discovery.physicalId }.forEach { decision ->
                    failures += ModuleReconciliationFailure.OperationForAbsentModule(
                        physicalId = discovery.physicalId,
                        operationId = decision.operationId,
                    )
                }
            }
        }
    }

    /**
     * Treats the ledger as the authoritative side. Each ledger record needs one raw mirror with
     * equal fields: no mirror gives MISSING_RAW_MIRROR, and an unequal one gives FIELD_MISMATCH.
     * Each raw record absent from the ledger gives EXTRA_RAW_RECORD. Dispatches are matched by
     * dispatch id, and terminals and failures by evidence id.
     */
    private fun validateLedgerProjection(
        raw: RawInstalledModuleScanSnapshot,
        ledger: DispatchLedgerSnapshot,
        dispatches: List<ValidDispatch>,
        terminals: List<ValidTerminal>,
        rawFailures: List<ValidRawFailure>,
        failures: MutableList<ModuleReconciliationFailure>,
    ) {
        ledger.physicalDispatchEvidence.forEach { projected ->
            val mirrors = dispatches.filter {
                it.dispatchId == projected.dispatchId
            }
            // Several raw mirrors of one dispatch add nothing here, because the multiplicity check
            // already reported the repeated id. Terminals and failures below treat several mirrors
            // as a field mismatch.
            if (mirrors.isEmpty()) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.DISPATCH,
                    evidenceId = projected.dispatchId,
                    reason = DispatchLedgerProjectionMismatchReason.MISSING_RAW_MIRROR,
                )
            } else if (mirrors.size == 1 &&
                !mirrors.single().matches(projected)
            ) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.DISPATCH,
                    evidenceId = projected.dispatchId,
                    reason = DispatchLedgerProjectionMismatchReason.FIELD_MISMATCH,
                )
            }
        }
        dispatches.forEach { mirror ->
            if (ledger.physicalDispatchEvidence.none {
                    it.dispatchId == mirror.dispatchId
                }
            ) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.DISPATCH,
                    evidenceId = mirror.dispatchId,
                    reason = DispatchLedgerProjectionMismatchReason.EXTRA_RAW_RECORD,
                )
            }
        }

        ledger.terminalEvidence.forEach { projected ->
            val mirrors = terminals.filter {
                it.evidenceId == projected.evidenceId
            }
            if (mirrors.isEmpty()) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.TERMINAL,
                    evidenceId = projected.evidenceId,
                    reason = DispatchLedgerProjectionMismatchReason.MISSING_RAW_MIRROR,
                )
            } else if (mirrors.size != 1 ||
                !mirrors.single().matches(projected)
            ) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.TERMINAL,
                    evidenceId = projected.evidenceId,
                    reason = DispatchLedgerProjectionMismatchReason.FIELD_MISMATCH,
                )
            }
        }
        terminals.forEach { mirror ->
            if (ledger.terminalEvidence.none {
                    it.evidenceId == mirror.evidenceId
                }
            ) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.TERMINAL,
                    evidenceId = mirror.evidenceId,
                    reason = DispatchLedgerProjectionMismatchReason.EXTRA_RAW_RECORD,
                )
            }
        }

        // Every failure the ledger reports becomes a reconciliation failure itself, so a ledger
        // with any failure never yields a reconciled or cancelled outcome.
        ledger.failures.forEach { projected ->
            failures += ModuleReconciliationFailure.DispatchLedgerReportedFailure(projected)
            val mirrors = rawFailures.filter {
                it.evidenceId == projected.evidenceId
            }
            if (mirrors.isEmpty()) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.FAILURE,
                    evidenceId = projected.evidenceId,
                    reason = DispatchLedgerProjectionMismatchReason.MISSING_RAW_MIRROR,
                )
            } else if (mirrors.size != 1 ||
                !mirrors.single().matches(projected)
            ) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.FAILURE,
                    evidenceId = projected.evidenceId,
                    reason = DispatchLedgerProjectionMismatchReason.FIELD_MISMATCH,
                )
            }
        }
        rawFailures.forEach { mirror ->
            if (ledger.failures.none { it.evidenceId == mirror.evidenceId }) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.FAILURE,
                    evidenceId = mirror.evidenceId,
                    reason = DispatchLedgerProjectionMismatchReason.EXTRA_RAW_RECORD,
                )
            }
        }

        validateNonDispatchProjection(
            raw = raw.nonDispatchEvidence,
            ledger = ledger,
            failures = failures,
        )
    }

    /**
     * Non-dispatch decisions have no shared id, so records are matched on all fields, comparing
     * the ledger with the raw list including records that failed validation. Each ledger record
     * needs exactly one raw match, and each raw record needs at least one ledger match. These
     * failures use the DISPATCH kind, and the ledger-side ones carry no evidence id.
     */
    private fun validateNonDispatchProjection(
        raw: List<RawNonDispatchDecisionEvidence>,
        ledger: DispatchLedgerSnapshot,
        failures: MutableList<ModuleReconciliationFailure>,
    ) {
        ledger.nonDispatchEvidence.forEach { projected ->
            val matches = raw.count { it.matches(projected) }
            if (matches == 0) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.DISPATCH,
                    evidenceId = null,
                    reason = DispatchLedgerProjectionMismatchReason.MISSING_RAW_MIRROR,
                )
            } else if (matches > 1) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.DISPATCH,
                    evidenceId = null,
                    reason = DispatchLedgerProjectionMismatchReason.FIELD_MISMATCH,
                )
            }
        }
        raw.forEach { mirror ->
            if (ledger.nonDispatchEvidence.none { mirror.matches(it) }) {
                failures += projectionMismatch(
                    records = DispatchLedgerProjectionRecordKind.DISPATCH,
                    evidenceId = mirror.evidenceId,
                    reason = DispatchLedgerProjectionMismatchReason.EXTRA_RAW_RECORD,
                )
            }
        }
    }

    /**
     * Builds one terminal result per distinct physical module, in order of first appearance among
     * the discoveries. The first matching branch decides the result: absence from inventory, then
     * a chosen terminal, then a denied-before-claim decision, and otherwise unavailable. The
     * results also feed the export counts, the tile operations and the report records.
     */
    private fun buildReconciled(
        generation: Long,
        discoveries: List<ValidDiscovery>,
        terminals: List<ValidTerminal>,
        ledger: DispatchLedgerSnapshot,
    ): InstalledModuleScanOutcome {
        val modules = mutableListOf<PhysicalModuleInstanceId>()
        discoveries.forEach { discovery ->
            if (discovery.physicalId !in modules) modules += discovery.physicalId
        }
        val results = modules.map { physicalId ->
            val group = discoveries.filter { it.physicalId == physicalId }
            val keys = group.map(ValidDiscovery::reportedModuleKey).toSet()
            val sources = group.map(ValidDiscovery::source).toSet()
            val manifested = reduceManifest(group)
            // Taking the first observation is enough because a presence conflict would already
            // have rejected the run. The group is never empty, since the module list was built
            // from these discoveries.
            val presence = group.first().presence
            val selectedTerminal = terminals
                .filter { it.physicalId == physicalId }
                .chooseTerminal()
            // Denials are read from the ledger and matched by generation and address rather than
            // by full physical id. The one with the lowest operation id is used.
            val deniedBeforeClaim = ledger.nonDispatchEvidence
                .filter {
                    it.physicalGeneration == generation &&
                        it.address == physicalId.address &&
                        it.reason == NonDispatchReason.DENIED_BEFORE_CLAIM
                }
                .chooseDeniedBeforeClaim()
            when {
                // Absence wins even over terminal evidence and drops the manifested operations. A
                // terminal on an absent module would already have failed the absent-module check.
                presence == ModuleInventoryPresence.NOT_INSTALLED -> {
                    ImmutableInstalledModuleTerminalResult(
                        physicalId = physicalId,
                        origin = ModuleTerminalResultOrigin.VALIDATED_INVENTORY_ABSENCE,
                        supportingDispatchId = null,
                        reportedModuleKeys = keys,
                        inventoryProvenance = sources,
                        status = ModuleTerminalStatus.NOT_INSTALLED,
                        reason = ModuleTerminalReason(
                            code = ModuleTerminalReasonCode.VALIDATED_INVENTORY_ABSENCE,
                            operationId = null,
                            rawCode = null,
                        ),
                        manifestedOperations = emptyList(),
                        identity = null,
                        dtcs = emptyList(),
                    )
                }
                selectedTerminal != null -> {
                    terminalResult(
                        physicalId = physicalId,
                        keys = keys,
                        provenance = sources,
                        manifested = manifested,
                        terminal = selectedTerminal,
                    )
                }
                // Used only when no terminal was chosen. The denial keeps its operation id and the
                // DENIED_BEFORE_CLAIM name as its raw code.
                deniedBeforeClaim != null -> {
                    ImmutableInstalledModuleTerminalResult(
                        physicalId = physicalId,
                        origin = ModuleTerminalResultOrigin.NON_DISPATCH,
                        supportingDispatchId = null,
                        reportedModuleKeys = keys,
                        inventoryProvenance = sources,
                        status = ModuleTerminalStatus.DENIED,
                        reason = ModuleTerminalReason(
                            code = ModuleTerminalReasonCode.ACCESS_DENIED,
                            operationId = deniedBeforeClaim.operationId,
                            rawCode = NonDispatchReason.DENIED_BEFORE_CLAIM.name,
                        ),
                        manifestedOperations = manifested,
                        identity = null,
                        dtcs = emptyList(),
                    )
                }
                else -> {
                    // An unavailable module with at least one READ_ONLY operation gets
                    // NO_TERMINAL_OPERATION. With none, including no operations at all, the code
                    // is NO_PRODUCTION_OPERATION.
                    ImmutableInstalledModuleTerminalResult(
                        physicalId = physicalId,
                        origin = ModuleTerminalResultOrigin.NON_DISPATCH,
                        supportingDispatchId = null,
                        reportedModuleKeys = keys,
                        inventoryProvenance = sources,
                        status = ModuleTerminalStatus.UNAVAILABLE,
                        reason = ModuleTerminalReason(
                            code = if (manifested.any {
                                    it.safety == ModuleOperationSafety.READ_ONLY
                                }
                            ) {
                                ModuleTerminalReasonCode.NO_TERMINAL_OPERATION
                            } else {
                                ModuleTerminalReasonCode.NO_PRODUCTION_OPERATION
                            },
                            operationId = null,
                            rawCode = null,
                        ),
                        manifestedOperations = manifested,
                        identity = null,
                        dtcs = emptyList(),
                    )
                }
            }
        }
        // Each result falls into at most one bucket, and installed combines IDENTIFIED with
        // READABLE_WITH_LIMITS.
        val counts = InstalledModuleExportCounts(
            installed = results.count {
                it.status == ModuleTerminalStatus.IDENTIFIED ||
                    it.status == ModuleTerminalStatus.READABLE_WITH_LIMITS
            },
            absent = results.count {
                it.status == ModuleTerminalStatus.NOT_INSTALLED
            },
            unavailable = results.count {
                it.status == ModuleTerminalStatus.UNAVAILABLE
            },
            denied = results.count {
                it.status == ModuleTerminalStatus.DENIED
            },
            failed = results.count {
                it.status == ModuleTerminalStatus.FAILED
            },
        )
        // The ledger lists are copied into the result. Tile operations map each module to its
        // READ_ONLY manifested operations, or to an empty list when it is not installed, and
        // operationsWhenOpened reads this map.
        val internal = InstalledModuleReconciliation(
            generation = generation,
            terminalResults = results,
            physicalDispatchEvidence = ledger.physicalDispatchEvidence.toList(),
            nonDispatchEvidence = ledger.nonDispatchEvidence.toList(),
            exportCounts = counts,
            tileOperations = results.associate { result ->
                result.physicalId to when (result.status) {
                    ModuleTerminalStatus.NOT_INSTALLED -> emptyList()
                    else -> result.manifestedOperations
                        .filter { it.safety == ModuleOperationSafety.READ_ONLY }
                }
            },
        )
        // Report records carry a display string for the address instead of the validated address
        // itself.
        val records = results.map { result ->
            InstalledModuleReportRecord(
                physicalId = result.physicalId,
                reportedModuleKeys = result.reportedModuleKeys,
                addressDisplay = addressDisplay(result.physicalId.address),
                status = result.status,
                reason = result.reason,
                provenance = result.inventoryProvenance,
            )
        }
        val model = SuccessReportModel(generation, records, counts)
        return ReconciledOutcome(generation, internal, model)
    }

    /**
     * Merges the manifests of one module's observations into one entry per distinct operation id
     * and safety pair, in first-seen order. Each entry lists the observation ids that declared it,
     * each once, and counts every declaration. Example: o1 declares read READ_ONLY twice and o2
     * once, giving sources {o1, o2} and a count of 3.
     */
    private fun reduceManifest(
        group: List<ValidDiscovery>,
    ): List<ManifestedModuleOperation> {
        val result = mutableListOf<ManifestedModuleOperation>()
        group.forEach { discovery ->
            discovery.operations.forEach { operation ->
                val exists = result.any {
                    it.operationId == operation.operationId &&
                        it.safety == operation.safety
                }
                if (!exists) {
                    val providers = linkedSetOf<String>()
                    var count = 0
                    group.forEach { candidate ->
                        candidate.operations.forEach { candidateOperation ->
                            if (candidateOperation.operationId ==
                                operation.operationId &&
                                candidateOperation.safety == operation.safety
                            ) {
                                providers += candidate.observationId
                                count += 1
                            }
                        }
                    }
                    result += ManifestedModuleOperation(
                        operationId = operation.operationId,
                        safety = operation.safety,
                        sourceObservationIds = providers,
                        declarationCount = count,
                    )
                }
            }
        }
        return result.toList()
    }

    // Earlier kinds win; within a kind the lowest operation id is taken.
    private fun List<ValidTerminal>.chooseTerminal(): ValidTerminal? {
        // The order covers every kind handled in terminalResult. Operation ids compare as strings,
        // so read10 sorts before read2, and ties keep input order because the sort is stable.
        val order = listOf(
            ModuleTerminalEvidenceKind.IDENTITY,
            ModuleTerminalEvidenceKind.DTC_SET,
            ModuleTerminalEvidenceKind.SEMANTIC_NEGATIVE,
            ModuleTerminalEvidenceKind.DENIED,
            ModuleTerminalEvidenceKind.TIMEOUT,
            ModuleTerminalEvidenceKind.PARSE_FAILURE,
            ModuleTerminalEvidenceKind.TRANSPORT_FAILURE,
        )
        order.forEach { outcome ->
            filter { it.outcome == outcome }
                .sortedWith(compareBy { it.operationId.value })
                .firstOrNull()
                ?.let { return it }
        }
        return null
    }

    /**
     * Returns the decision with the lowest operation id by string order, or null for an empty
     * list. Equal ids keep the ledger's order.
     */
    private fun List<NonDispatchDecisionEvidence>.chooseDeniedBeforeClaim():
        NonDispatchDecisionEvidence? = sortedBy { it.operationId.value }.firstOrNull()

    /**
     * Maps the chosen terminal's kind to a status and a reason, always citing the terminal's
     * dispatch id and carrying its identity and DTCs. The when must cover every kind so that
     * status and reason are definitely assigned, which makes any new kind a compile error here.
     */
    private fun terminalResult(
        physicalId: PhysicalModuleInstanceId,
        keys: Set<String>,
        provenance: Set<ModuleInventorySource>,
        manifested: List<ManifestedModuleOperation>,
        terminal: ValidTerminal,
    ): InstalledModuleTerminalResult {
        val status: ModuleTerminalStatus
        val reason: ModuleTerminalReason?
        when (terminal.outcome) {
            ModuleTerminalEvidenceKind.IDENTITY -> {
                status = ModuleTerminalStatus.IDENTIFIED
                reason = null
            }
            ModuleTerminalEvidenceKind.DTC_SET -> {
                status = ModuleTerminalStatus.READABLE_WITH_LIMITS
                reason = null
            }
            ModuleTerminalEvidenceKind.SEMANTIC_NEGATIVE -> {
                status = ModuleTerminalStatus.UNAVAILABLE
                reason = ModuleTerminalReason(
                    ModuleTerminalReasonCode.SEMANTIC_NEGATIVE,
                    operationId = terminal.operationId,
                    rawCode = null,
                )
            }
            // terminalCombination admits only TRANSIENT_TIMEOUT or TIMEOUT_RETRY_EXHAUSTED for a
            // timeout, so exhausted retries become FAILED and any other timeout becomes
            // UNAVAILABLE.
            ModuleTerminalEvidenceKind.TIMEOUT -> {
                status = if (terminal.reasonCode ==
                    "TIMEOUT_RETRY_EXHAUSTED"
                ) {
                    ModuleTerminalStatus.FAILED
                } else {
                    ModuleTerminalStatus.UNAVAILABLE
                }
                reason = ModuleTerminalReason(
                    if (terminal.reasonCode == "TIMEOUT_RETRY_EXHAUSTED") {
                        ModuleTerminalReasonCode.TIMEOUT_RETRY_EXHAUSTED
                    } else {
                        ModuleTerminalReasonCode.TRANSIENT_TIMEOUT
                    },
                    operationId = terminal.operationId,
                    rawCode = null,
                )
            }
            ModuleTerminalEvidenceKind.PARSE_FAILURE -> {
                status = ModuleTerminalStatus.FAILED
                reason = ModuleTerminalReason(
                    ModuleTerminalReasonCode.PARSER_FAILURE,
                    operationId = terminal.operationId,
                    rawCode = null,
                )
            }
            ModuleTerminalEvidenceKind.DENIED -> {
                status = ModuleTerminalStatus.DENIED
                reason = ModuleTerminalReason(
                    ModuleTerminalReasonCode.ACCESS_DENIED,
                    operationId = terminal.operationId,
                    rawCode = null,
                )
            }
            ModuleTerminalEvidenceKind.TRANSPORT_FAILURE -> {
                status = ModuleTerminalStatus.FAILED
                reason = ModuleTerminalReason(
                    ModuleTerminalReasonCode.TRANSPORT_FAILURE,
                    operationId = terminal.operationId,
                    rawCode = null,
                )
            }
        }
        return ImmutableInstalledModuleTerminalResult(
            physicalId = physicalId,
            origin = ModuleTerminalResultOrigin.LEDGER_TERMINAL,
            supportingDispatchId = terminal.dispatchId,
            reportedModuleKeys = keys,
            inventoryProvenance = provenance,
            status = status,
            reason = reason,
            manifestedOperations = manifested,
            identity = terminal.identity,
            dtcs = terminal.dtcs,
        )
    }
}

/** Operations registered for the tile of [physicalId]; empty when none are known. */
internal fun InstalledModuleReconciliation.operationsWhenOpened(
    physicalId: PhysicalModuleInstanceId,
): List<ManifestedModuleOperation> = tileOperations[physicalId].orEmpty()

/**
 * Builds a discovery failure from the raw observation id, which may be null or blank.
 */
private fun invalidDiscovery(
    observation: RawModuleDiscoveryObservation,
    field: String,
    reason: InvalidDiscoveryReason,
) = ModuleReconciliationFailure.InvalidDiscoveryObservation(
    observation.observationId,
    field,
    reason,
)

/**
 * Runs the shared address validator. On rejection it records the raw namespace and the validator's
 * reason against the given evidence id, then returns null.
 */
private fun validateAddress(
    evidenceId: String?,
    raw: RawModuleAddress,
    failures: MutableList<ModuleReconciliationFailure>,
): ValidatedModuleAddress? = when (val validation = ModuleAddressValidator.validate(raw)) {
    is ModuleAddressValidationResult.Valid -> validation.value
    is ModuleAddressValidationResult.Invalid -> {
        failures += ModuleReconciliationFailure.InvalidPhysicalAddress(
            evidenceId,
            raw.namespace,
            validation.reason,
        )
        null
    }
}

/**
 * Returns null for an invalid id without recording a failure; callers drop the record instead.
 */
private fun physicalId(
    generation: Long,
    address: ValidatedModuleAddress,
): PhysicalModuleInstanceId? = when (val validation = ModuleAddressValidator.physicalId(generation, address)) {
    is PhysicalModuleInstanceIdValidationResult.Valid -> validation.value
    is PhysicalModuleInstanceIdValidationResult.Invalid -> null
}

/**
 * Looks up an enum constant by exact, case-sensitive name, returning null for null or unknown
 * text.
 */
private inline fun <reified T : Enum<T>> enumValue(value: String?): T? =
    value?.let { raw -> enumValues<T>().firstOrNull { it.name == raw } }

/**
 * Accepts any non-blank provider id with no length limit, unlike operation ids.
 */
private fun providerId(value: String?): DiagnosticProviderId? = value?.takeIf { it.isNotBlank() }?.let(::DiagnosticProviderId)

/**
 * Accepts non-blank ids of 1 to 128 characters, and whitespace is kept.
 */
private fun operationId(value: String?): DiagnosticProviderOperationId? =
    value?.takeIf { it.isNotBlank() && it.length <= 128 }?.let(::DiagnosticProviderOperationId)

/** Why the raw terminal evidence is inconsistent, or null when it is coherent. */
private fun terminalCombination(
    raw: RawModuleTerminalEvidence,
    execution: ModuleOperationExecution?,
    semantic: ModuleSemanticOutcome?,
    outcome: ModuleTerminalEvidenceKind?,
): InvalidTerminalCombinationReason? = when {
    // The checks run in priority order, and the first problem found is returned.
    raw.evidenceId.isNullOrBlank() -> InvalidTerminalCombinationReason.INVALID_EVIDENCE_ID
    execution == null || outcome == null ->
        InvalidTerminalCombinationReason.EXECUTION_OUTCOME_MISMATCH
    // Cancellation records are never terminal evidence; cancellation is read from the ledger's
    // cancellation evidence instead.
    execution == ModuleOperationExecution.CANCELLED_BEFORE_SEND ||
        execution == ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS ->
        InvalidTerminalCombinationReason.CANCELLATION_IS_NOT_TERMINAL_EVIDENCE
    semantic == null -> InvalidTerminalCombinationReason.SEMANTIC_OUTCOME_MISMATCH
    else -> {
        // A completed execution needs one of four positive semantics, while a failed execution
        // needs NONE.
        val validExecutionSemantic = when (execution) {
            ModuleOperationExecution.COMPLETED -> semantic in setOf(
                ModuleSemanticOutcome.IDENTITY_VALID,
                ModuleSemanticOutcome.VALID_EMPTY_DTC_SET,
                ModuleSemanticOutcome.DTC_SET_VALID,
                ModuleSemanticOutcome.SEMANTIC_NEGATIVE,
            )
            ModuleOperationExecution.TIMED_OUT,
            ModuleOperationExecution.PARSE_FAILED,
            ModuleOperationExecution.DENIED,
            ModuleOperationExecution.TRANSPORT_FAILED -> semantic == ModuleSemanticOutcome.NONE
            // Unreachable after the earlier cancellation branch. It is listed so that the when
            // over the enum stays exhaustive.
            ModuleOperationExecution.CANCELLED_BEFORE_SEND,
            ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS -> false
        }
        // Derives the single outcome kind that each pair allows. Example: COMPLETED with
        // VALID_EMPTY_DTC_SET expects DTC_SET, so a record claiming IDENTITY fails with
        // EXECUTION_OUTCOME_MISMATCH. Pairs outside the table give null, which never equals a real
        // outcome.
        val expectedOutcome = when (execution to semantic) {
            ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.IDENTITY_VALID ->
                ModuleTerminalEvidenceKind.IDENTITY
            ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.VALID_EMPTY_DTC_SET,
            ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.DTC_SET_VALID ->
                ModuleTerminalEvidenceKind.DTC_SET
            ModuleOperationExecution.COMPLETED to ModuleSemanticOutcome.SEMANTIC_NEGATIVE ->
                ModuleTerminalEvidenceKind.SEMANTIC_NEGATIVE
            ModuleOperationExecution.TIMED_OUT to ModuleSemanticOutcome.NONE ->
                ModuleTerminalEvidenceKind.TIMEOUT
            ModuleOperationExecution.PARSE_FAILED to ModuleSemanticOutcome.NONE ->
                ModuleTerminalEvidenceKind.PARSE_FAILURE
            ModuleOperationExecution.DENIED to ModuleSemanticOutcome.NONE ->
                ModuleTerminalEvidenceKind.DENIED
            ModuleOperationExecution.TRANSPORT_FAILED to ModuleSemanticOutcome.NONE ->
                ModuleTerminalEvidenceKind.TRANSPORT_FAILURE
            else -> null
        }
        val observedReason = raw.reasonCode
        // Identity and DTC outcomes must carry no reason code. Every other outcome needs its exact
        // literal, and timeouts accept either of two.
        val expectedReason = when (outcome) {
            ModuleTerminalEvidenceKind.IDENTITY,
            ModuleTerminalEvidenceKind.DTC_SET -> observedReason == null
            ModuleTerminalEvidenceKind.SEMANTIC_NEGATIVE -> observedReason == "SEMANTIC_NEGATIVE"
            ModuleTerminalEvidenceKind.TIMEOUT -> observedReason == "TRANSIENT_TIMEOUT" ||
                observedReason == "TIMEOUT_RETRY_EXHAUSTED"
            ModuleTerminalEvidenceKind.PARSE_FAILURE -> observedReason == "PARSER_FAILURE"
            ModuleTerminalEvidenceKind.DENIED -> observedReason == "ACCESS_DENIED"
            ModuleTerminalEvidenceKind.TRANSPORT_FAILURE -> observedReason == "TRANSPORT_FAILURE"
        }
        // Any non-null value counts as present, even a blank one, so a DTC record with an empty
        // variant string still fails on identity fields.
        val hasIdentityFields = raw.variant != null || raw.software != null || raw.identitySource != null
        val hasCompleteIdentity = !raw.variant.isNullOrBlank() &&
            !raw.software.isNullOrBlank() &&
            !raw.identitySource.isNullOrBlank()
        val rawDtcs = raw.dtcs
        // A null DTC list is never coherent. DTC_SET_VALID needs at least one entry with every
        // field filled, and every other semantic needs an empty list.
        val dtcSetCoherent = rawDtcs != null && when (semantic) {
            ModuleSemanticOutcome.DTC_SET_VALID -> rawDtcs.isNotEmpty() &&
                rawDtcs.all { it.valid }
            ModuleSemanticOutcome.VALID_EMPTY_DTC_SET,
            ModuleSemanticOutcome.IDENTITY_VALID,
            ModuleSemanticOutcome.SEMANTIC_NEGATIVE,
            ModuleSemanticOutcome.NONE -> rawDtcs.isEmpty()
        }
        when {
            // A semantic mismatch is reported before outcome, reason, identity and DTC problems,
            // so only the first of several problems is visible.
            !validExecutionSemantic -> InvalidTerminalCombinationReason.SEMANTIC_OUTCOME_MISMATCH
            expectedOutcome != outcome -> InvalidTerminalCombinationReason.EXECUTION_OUTCOME_MISMATCH
            !expectedReason -> InvalidTerminalCombinationReason.REASON_CODE_MISMATCH
            semantic == ModuleSemanticOutcome.IDENTITY_VALID && !hasCompleteIdentity ->
                InvalidTerminalCombinationReason.IDENTITY_FIELDS_MISMATCH
            semantic != ModuleSemanticOutcome.IDENTITY_VALID && hasIdentityFields ->
                InvalidTerminalCombinationReason.IDENTITY_FIELDS_MISMATCH
            !dtcSetCoherent -> InvalidTerminalCombinationReason.DTC_FIELDS_MISMATCH
            else -> null
        }
    }
}

/**
 * An entry is usable only when code, source and decoded text are all non-blank.
 */
private val RawModuleDtcEvidence.valid: Boolean
    get() = !code.isNullOrBlank() && !source.isNullOrBlank() && !decoded.isNullOrBlank()

/** True when every key is reachable from the first one over the undirected edges. */
private fun connected(
    keys: Set<String>,
    edges: List<Pair<String, String>>,
): Boolean {
    // An empty key set counts as connected.
    if (keys.isEmpty()) return true
    // Spreads from the first key across the undirected edges until a full pass adds nothing new.
    val reached = linkedSetOf<String>(keys.first())
    var changed = true
    while (changed) {
        changed = false
        edges.forEach { (left, right) ->
            if (left in reached && reached.add(right)) changed = true
            if (right in reached && reached.add(left)) changed = true
        }
    }
    // Set equality works here because every edge endpoint is a key reported in the group: an alias
    // only becomes an edge when group members report both of its keys.
    return reached == keys
}

/**
 * Compares a validated raw dispatch with its ledger record, reading generation, address and
 * operation through the ledger's admission key and comparing the provider as a raw string.
 */
private fun ValidDispatch.matches(
    authoritative: PhysicalDispatchEvidence,
): Boolean = dispatchId == authoritative.dispatchId &&
    physicalGeneration == authoritative.admissionKey.physicalGeneration &&
    address == authoritative.admissionKey.address &&
    operationId == authoritative.admissionKey.operationId &&
    providerId.value == authoritative.providerId

/**
 * Requires every field to agree. A terminal without identity compares null against the ledger
 * payload, so the payload must carry no identity fields either. DTC lists are compared in order,
 * after any missing text in the ledger entries becomes an empty string.
 */
private fun ValidTerminal.matches(
    authoritative: PhysicalTerminalEvidence,
): Boolean = evidenceId == authoritative.evidenceId &&
    dispatchId == authoritative.dispatchId &&
    physicalGeneration == authoritative.admissionKey.physicalGeneration &&
    address == authoritative.admissionKey.address &&
    operationId == authoritative.admissionKey.operationId &&
    providerId.value == authoritative.providerId &&
    execution == authoritative.execution &&
    semantic == authoritative.semanticOutcome &&
    outcome == authoritative.payload.outcome &&
    reasonCode == authoritative.payload.reasonCode &&
    identity?.variant == authoritative.payload.variant &&
    identity?.software == authoritative.payload.software &&
    identity?.identitySource == authoritative.payload.identitySource &&
    dtcs == authoritative.payload.dtcs.map {
        ModuleDtcEvidence(
            code = it.code.orEmpty(),
            source = it.source.orEmpty(),
            decoded = it.decoded.orEmpty(),
        )
    }

/**
 * The ledger's failure is converted to a raw detail so that the two details can be compared
 * directly.
 */
private fun ValidRawFailure.matches(
    authoritative: PhysicalDispatchFailureEvidence,
): Boolean = evidenceId == authoritative.evidenceId &&
    physicalGeneration == authoritative.physicalGeneration &&
    dispatchId == authoritative.dispatchId &&
    detail == authoritative.failure.toRawDetail()

/**
 * Compares a raw, unvalidated decision with a ledger record. A null generation never matches. The
 * raw address is validated again and becomes null when missing or invalid. Ids and reason are
 * compared as plain strings against the ledger values.
 */
private fun RawNonDispatchDecisionEvidence.matches(
    authoritative: NonDispatchDecisionEvidence,
): Boolean = physicalGeneration != null &&
    physicalGeneration == authoritative.physicalGeneration &&
    rawAddress?.let(ModuleAddressValidator::validate)
        ?.let { (it as? ModuleAddressValidationResult.Valid)?.value } == authoritative.address &&
    operationId == authoritative.operationId.value &&
    providerId == authoritative.providerId.value &&
    reason == authoritative.reason.name

private fun projectionMismatch(
    records: DispatchLedgerProjectionRecordKind,
    evidenceId: String?,
    reason: DispatchLedgerProjectionMismatchReason,
) = ModuleReconciliationFailure.DispatchLedgerProjectionMismatch(records, evidenceId, reason)

/**
 * Renders the namespace, then the request address and an arrow when a request address exists, then
 * the response or target. Example: namespace NS with request 10 and response 20 gives NS:10->20,
 * while without a request it is NS20 with no separator.
 */
private fun addressDisplay(address: ValidatedModuleAddress): String = buildString {
    append(address.namespace.name)
    address.canonicalRequestAddress?.let { append(':').append(it).append("->") }
    append(address.canonicalResponseOrTargetAddress)
}
