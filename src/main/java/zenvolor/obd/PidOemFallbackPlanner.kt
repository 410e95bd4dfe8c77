/*
 * Decides, per PID command and generation, whether a verified OEM binding may own a normalized
 * signal, and keeps a log of planning attempts. A single generation counter gates every call: an
 * older generation gets a stale decision or empty results, and a newer one wipes the state before
 * use. plan() records bindings and attempts, and claimFinalDispatch() then lets at most one
 * OWNER_SELECTED plan per signal per generation be claimed, and only while its binding is still
 * current and unambiguous. All public methods are synchronized on the instance, so the shared sets
 * and maps change under one lock.
 */
package zenvolor.obd

class PidOemFallbackPlanner {
    /**
     * Starts at -1 so that the first call with generation 0 is accepted as newer.
     */
    private var activeGeneration = -1L
    /**
     * Insertion order is kept and duplicates are ignored, so add() returns true only the first
     * time a command is planned in a generation; that result becomes newlyPlanned.
     */
    private val planned = LinkedHashSet<PidCommand>()
    private val attempts = mutableListOf<PidOemFallbackPlan>()
    private val activeBindings = mutableMapOf<NormalizedSignalId, VerifiedOemSignalBinding>()
    private val ambiguousSignals = mutableSetOf<NormalizedSignalId>()
    /**
     * Only a new generation clears this set; a same-generation policy reset keeps it.
     */
    private val claimedSignals = mutableSetOf<NormalizedSignalId>()

    @Synchronized
    fun beginGeneration(generation: Long) {
        require(generation >= 0L)
        // Equal or older generations return early, so repeated calls for the current generation
        // never wipe its state.
        if (generation <= activeGeneration) return
        activeGeneration = generation
        clearGenerationState()
    }

    @Synchronized
    fun resetForPolicyChange(generation: Long) {
        require(generation >= 0L)
        if (generation < activeGeneration) return
        if (generation > activeGeneration) {
            activeGeneration = generation
            clearGenerationState()
        } else {
            activeGeneration = generation
            clearWakeScopedPlanningState()
        }
    }

    @Synchronized
    fun plan(command: PidCommand, generation: Long, sourceEcu: String? = null, candidate: VerifiedOemSignalBinding? = null, outcome: ProbeOutcome = ProbeOutcome.DefinitiveNoData): PidOemFallbackPlan {
        require(generation >= 0L)
        val signalId = normalizedSignals[command]
        // Only commands found in normalizedSignals get a generic identity.
        val genericIdentity = signalId?.let { GenericSignalIdentity(1, command, sourceEcu) }
        if (generation < activeGeneration) return result(command, generation, signalId, genericIdentity, OemSignalOwnershipDecision.STALE_GENERATION)
        // A newer generation clears all state before this plan is evaluated.
        if (generation > activeGeneration) beginGeneration(generation)
        if (signalId == null) {
            // Unmapped commands with a candidate or a non-definitive outcome are rejected without
            // being recorded as attempts.
            if (candidate != null || outcome != ProbeOutcome.DefinitiveNoData) return result(command, generation, decision = OemSignalOwnershipDecision.UNSUPPORTED_GENERIC_SIGNAL)
            // Counts earlier recorded attempts, e.g. two logged plans for this command give
            // attempt 3.
            val attemptNumber = attempts.count { it.command == command } + 1
            return result(command, generation, decision = OemSignalOwnershipDecision.NOT_YET_MAPPED, newlyPlanned = planned.add(command), attemptNumber = attemptNumber).also(attempts::add)
        }
        val attemptNumber = attempts.count { it.command == command } + 1
        // Branch order matters: any outcome other than DefinitiveNoData keeps the generic source
        // eligible even when a valid candidate is supplied.
        val result = when {
            outcome != ProbeOutcome.DefinitiveNoData -> result(command, generation, signalId, genericIdentity, OemSignalOwnershipDecision.GENERIC_SOURCE_STILL_ELIGIBLE, attemptNumber = attemptNumber)
            candidate == null -> result(command, generation, signalId, genericIdentity, OemSignalOwnershipDecision.NOT_YET_MAPPED, newlyPlanned = planned.add(command), attemptNumber = attemptNumber)
            sourceEcu.isNullOrBlank() -> result(command, generation, signalId, genericIdentity, OemSignalOwnershipDecision.MISSING_SOURCE_ATTRIBUTION, attemptNumber = attemptNumber)
            candidate.command != command || candidate.signalId != signalId -> result(command, generation, signalId, genericIdentity, OemSignalOwnershipDecision.INVALID_CANDIDATE, attemptNumber = attemptNumber)
            // Once a signal is marked ambiguous, even a candidate matching the earlier binding is
            // refused until a new generation.
            signalId in ambiguousSignals -> result(command, generation, signalId, genericIdentity, OemSignalOwnershipDecision.AMBIGUOUS_CANDIDATES, attemptNumber = attemptNumber)
            // A second, different binding for the same signal makes it ambiguous for the rest of the generation.
            activeBindings[signalId]?.let { it != candidate } == true -> {
                // Removing the binding also makes the earlier OWNER_SELECTED plan fail its check
                // in claimFinalDispatch.
                activeBindings.remove(signalId); ambiguousSignals += signalId; result(command, generation, signalId, genericIdentity, OemSignalOwnershipDecision.AMBIGUOUS_CANDIDATES, attemptNumber = attemptNumber)
            }
            else -> { activeBindings[signalId] = candidate; result(command, generation, signalId, genericIdentity, OemSignalOwnershipDecision.OWNER_SELECTED, newlyPlanned = planned.add(command), attemptNumber = attemptNumber, activeOwner = candidate.source, verifiedBinding = candidate) }
        }
        attempts += result
        return result
    }

    @Synchronized fun claimFinalDispatch(plan: PidOemFallbackPlan, currentGeneration: Long): OemFinalDispatchClaim? {
        // Both the caller's generation and the plan's must equal the active one, so plans from an
        // older generation can never be claimed.
        if (currentGeneration != activeGeneration || plan.generation != activeGeneration) return null
        if (plan.ownershipDecision != OemSignalOwnershipDecision.OWNER_SELECTED) return null
        val signalId = plan.signalId ?: return null
        val genericIdentity = plan.genericIdentity ?: return null
        val verifiedBinding = plan.verifiedBinding ?: return null
        // Rechecked here because later plan() calls may have made the signal ambiguous after this
        // plan was issued.
        if (signalId in ambiguousSignals || activeBindings[signalId] != verifiedBinding) return null
        // A second claim for the same signal in this generation returns null.
        if (!claimedSignals.add(signalId)) return null
        return OemFinalDispatchClaim(signalId, activeGeneration, genericIdentity, verifiedBinding)
    }

    /**
     * Matches keys by their string value and returns 0 whenever any ambiguous signal has that
     * value.
     */
    @Synchronized fun activeOwnerCount(signalId: String, generation: Long): Int = if (generation != activeGeneration) 0 else activeBindings.keys.count { it.value == signalId }.let { if (ambiguousSignals.any { ambiguous -> ambiguous.value == signalId }) 0 else it }
    @Synchronized fun plannedCount(generation: Long): Int = if (generation == activeGeneration) planned.size else 0
    @Synchronized fun plannedCommands(generation: Long): Set<PidCommand> = if (generation == activeGeneration) planned.toSet() else emptySet()
    @Synchronized fun planAttempts(generation: Long): List<PidOemFallbackPlan> = if (generation == activeGeneration) attempts.toList() else emptyList()
    /**
     * Built from a snapshot of the log, e.g. two recorded plans for 010B give {010B=2}.
     */
    @Synchronized fun planAttemptCounts(generation: Long): Map<PidCommand, Int> = planAttempts(generation).groupingBy { it.command }.eachCount()
    private fun clearGenerationState() { clearPlanningState(); claimedSignals.clear() }
    // Keeps only the planning state of commands that map to a normalized signal.
    private fun clearWakeScopedPlanningState() { planned.retainAll(normalizedSignals.keys); attempts.removeAll { it.command !in normalizedSignals } }
    /**
     * claimedSignals is left alone here; clearGenerationState clears it separately.
     */
    private fun clearPlanningState() { planned.clear(); attempts.clear(); activeBindings.clear(); ambiguousSignals.clear() }

    /**
     * The reason string mirrors the decision; only OWNER_SELECTED maps to a different name,
     * "VERIFIED_OWNER".
     */
    private fun result(command: PidCommand, generation: Long, signalId: NormalizedSignalId? = null, genericIdentity: GenericSignalIdentity? = null, decision: OemSignalOwnershipDecision, newlyPlanned: Boolean = false, attemptNumber: Int = 0, activeOwner: OemSignalIdentity? = null, verifiedBinding: VerifiedOemSignalBinding? = null) = PidOemFallbackPlan(command, generation, when (decision) {
        OemSignalOwnershipDecision.OWNER_SELECTED -> "VERIFIED_OWNER"
        OemSignalOwnershipDecision.AMBIGUOUS_CANDIDATES -> "AMBIGUOUS_CANDIDATES"
        OemSignalOwnershipDecision.STALE_GENERATION -> "STALE_GENERATION"
        OemSignalOwnershipDecision.GENERIC_SOURCE_STILL_ELIGIBLE -> "GENERIC_SOURCE_STILL_ELIGIBLE"
        OemSignalOwnershipDecision.MISSING_SOURCE_ATTRIBUTION -> "MISSING_SOURCE_ATTRIBUTION"
        OemSignalOwnershipDecision.INVALID_CANDIDATE -> "INVALID_CANDIDATE"
        OemSignalOwnershipDecision.NOT_YET_MAPPED -> "NOT_YET_MAPPED"
        OemSignalOwnershipDecision.UNSUPPORTED_GENERIC_SIGNAL -> "UNSUPPORTED_GENERIC_SIGNAL"
    }, newlyPlanned, attemptNumber, signalId, genericIdentity, activeOwner, decision, verifiedBinding)
    private companion object {
        // Commands absent from this map take the unmapped path in plan().
        val normalizedSignals: Map<PidCommand, NormalizedSignalId> = mapOf(PidCommand.from("010B") to NormalizedSignalId("boost.actual"), PidCommand.from("012F") to NormalizedSignalId("fuel.level"), PidCommand.from("015C") to NormalizedSignalId("oil.temperature"))
    }
}
