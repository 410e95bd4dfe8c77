/*
 * Keeps per-PID, per-source evidence of Mode-01 support and derives statuses and signal provenance
 * from it. The constructor turns the advertised sets into a map from each PID to its owning
 * sources. When no per-ECU map is given, that owner is a single null source. Each observe and
 * record call builds a key from PID and source through the ownership rules, and drops the input
 * when no key results. It then updates the shared sets and maps, which status, ownerStatus and the
 * signalEvidence methods only read. resetForPolicyChange clears that evidence but leaves ownership
 * and generation unchanged.
 */
package zenvolor.obd

/** Mode-01 PID evidence supplied by a probe or supported-PID query. */
class SaePidKnowledge(
    advertised: Set<Int>,
    val generation: Long = 0,
    /** When null, advertised PIDs have no source owners and every source is accepted. */
    advertisedByEcu: Map<String, Set<Int>>? = null,
) {
    private val explicitEcuOwners: Boolean = advertisedByEcu != null
    /**
     * Inverts the ECU-to-PIDs map into PID-to-owners, e.g. {"A": {12, 13}, "B": {12}} becomes
     * 12→{"A","B"} and 13→{"A"}.
     */
    private val advertisedOwners: Map<Int, Set<String>> = advertisedByEcu
        ?.flatMap { (ecu, pids) -> pids.map { it to ecu } }
        ?.groupBy({ it.first }, { it.second })
        ?.mapValues { (_, owners) -> owners.toSet() }
        ?: emptyMap()
    /**
     * Union of both inputs, so a PID listed only under an ECU still reports as advertised.
     */
    private val advertisedPids: Set<Int> =
        (advertised + (advertisedByEcu?.values?.flatten() ?: emptySet())).toSet()
    private val defaultOwners: Map<Int, Set<String?>> = advertised.associateWith { setOf(null) }
    /**
     * With explicit owners, a PID that appears only in the flat advertised set has no owners, so
     * ownerKey gives no key for it.
     */
    private val ownersByPid: Map<Int, Set<String?>> = if (explicitEcuOwners) advertisedOwners else defaultOwners

    /**
     * These three sets and the maps below are keyed by (PID, source); a null source stands for the
     * single owner used when no per-ECU map exists.
     */
    private val observed: MutableSet<SaePidEvidenceKey> = mutableSetOf<SaePidEvidenceKey>()
    private val contradictions: MutableSet<SaePidEvidenceKey> = mutableSetOf<SaePidEvidenceKey>()
    private val timeouts: MutableSet<SaePidEvidenceKey> = mutableSetOf<SaePidEvidenceKey>()

    private val requests: MutableMap<SaePidEvidenceKey, Int> = mutableMapOf()
    /**
     * Latest outcome per key; each later observation overwrites it.
     */
    private val outcomes: MutableMap<SaePidEvidenceKey, PidEvidenceOutcome> = mutableMapOf()
    /**
     * Counts every no-data response per key, confirmed or not; only a positive response or a reset
     * clears it.
     */
    private val noDataConfirmations: MutableMap<SaePidEvidenceKey, Int> = mutableMapOf()
    /**
     * Kept apart from the support evidence; positive responses never clear it.
     */
    private val rejectedRecords: MutableMap<SaePidEvidenceKey, MutableList<SaePayloadRecord>> = mutableMapOf()

    /** A positive response clears earlier contradictions, timeouts and no-data counts for its sources. */
    fun observePositive(pid: Int, deliberateProbe: Boolean = false, sourceEcus: Set<String> = emptySet()) {
        // With explicit owners that are not empty, an empty source set is rejected, because any()
        // over no sources is false.
        if ((pid !in advertisedPids && !deliberateProbe) || !acceptsSources(pid, sourceEcus, deliberateProbe)) return
        // Bypasses ownerKey, so once one listed source is accepted, every listed source gets a
        // key, e.g. sources {"A","C"} with owner "A" records both.
        val keys = sourceEcus.ifEmpty { setOf(null) }.map { SaePidEvidenceKey(pid, it) }
        observed += keys
        contradictions.removeAll(keys.toSet())
        timeouts.removeAll(keys.toSet())
        keys.forEach {
            noDataConfirmations.remove(it)
            outcomes[it] = PidEvidenceOutcome.POSITIVE
        }
    }

    /** Unconfirmed no-data responses become a contradiction once the threshold is reached. */
    fun observeNoData(
        pid: Int,
        sourceEcu: String? = soleAdvertisedSource(pid),
        confirmed: Boolean = true,
        deliberateProbe: Boolean = false,
    ) {
        val key = evidenceKey(pid, sourceEcu, deliberateProbe) ?: return
        // Counted before the threshold test, e.g. three calls with confirmed=false give counts 1,
        // 2, 3, and only the third marks UNSUPPORTED.
        val confirmations = noDataConfirmations.getOrDefault(key, 0) + 1
        noDataConfirmations[key] = confirmations
        if (confirmed || confirmations >= REQUIRED_LIVE_NO_DATA_CONFIRMATIONS) {
            contradictions += key
            outcomes[key] = PidEvidenceOutcome.UNSUPPORTED
        }
    }

    /**
     * A timeout leaves the contradiction and no-data count of its key in place; only
     * observePositive or a reset removes it from timeouts.
     */
    fun observeTimeout(pid: Int, sourceEcu: String? = soleAdvertisedSource(pid), deliberateProbe: Boolean = false) {
        evidenceKey(pid, sourceEcu, deliberateProbe)?.let {
            timeouts += it
            outcomes[it] = PidEvidenceOutcome.TIMEOUT
        }
    }

    /** Counts a request against its owning source; unowned sources count only for deliberate probes. */
    fun recordRequest(pid: Int, sourceEcu: String? = soleAdvertisedSource(pid), deliberateProbe: Boolean = false) {
        val key = evidenceKey(pid, sourceEcu, deliberateProbe) ?: return
        requests[key] = (requests[key] ?: 0) + 1
    }

    /** Aggregates owner statuses; a contradiction holds only when every owner contradicts. */
    fun status(pid: Int): SaePidStatus {
        // Adds sources that have evidence but own nothing, such as deliberately probed ones, so
        // their keys also count toward the aggregate.
        val owners = ownersByPid[pid].orEmpty() + evidenceKeys(pid).map { it.sourceEcu }
        // Owners "A" contradicted and "B" untouched give contradiction false. With no owners and
        // no evidence the list is empty, and contradiction is false too.
        val ownerStatuses = owners.toSet().map { ownerStatus(pid, it) }
        return SaePidStatus(
            pid in advertisedPids,
            observed.any { it.identifier == pid },
            ownerStatuses.isNotEmpty() && ownerStatuses.all { it.contradiction },
            ownerStatuses.any { it.transientTimeout },
            ownerStatuses.maxOfOrNull { it.noDataConfirmations } ?: 0,
            rejectedRecords.filterKeys { it.identifier == pid }.values.sumOf { it.size },
        )
    }

    /**
     * With no per-ECU map, only the null source counts as advertised, and only for PIDs in the
     * flat set.
     */
    fun ownerStatus(pid: Int, sourceEcu: String?): SaePidStatus {
        val key = SaePidEvidenceKey(pid, sourceEcu)
        return SaePidStatus(
            sourceEcu in ownersByPid[pid].orEmpty(),
            key in observed,
            key in contradictions,
            key in timeouts,
            noDataConfirmations[key] ?: 0,
            rejectedRecords[key]?.size ?: 0,
        )
    }

    /** Retains rejected payloads per source without affecting PID evidence. */
    fun observeRejected(pid: Int, records: List<SaePayloadRecord>) {
        // Records are grouped by their own sourceEcu, with no ownership check.
        records.forEach { rejectedRecords.getOrPut(SaePidEvidenceKey(pid, it.sourceEcu)) { mutableListOf() }.add(it) }
    }

    /** All rejected payloads retained for the PID, across sources. */
    fun rejectedEvidence(pid: Int): List<SaePayloadRecord> =
        rejectedRecords.filterKeys { it.identifier == pid }.values.flatten()

    fun signalEvidenceByOwner(pid: Int): Map<String?, SignalEvidence> {
        val owners = ownersByPid[pid].orEmpty() + evidenceKeys(pid).map { it.sourceEcu }
        // Falls back to the null owner, so the result is never empty.
        return (owners.ifEmpty { setOf(null) }).associateWith { signalEvidence(pid, it) }
    }

    /**
     * Polling stops only when every owner contradicts; PIDs with no evidence at all keep being
     * polled.
     */
    fun shouldPoll(pid: Int): Boolean = !status(pid).contradiction

    /** Drops all evidence except that of the preserved PIDs. */
    fun resetForPolicyChange(preserveIdentifiers: Set<Int> = emptySet()) {
        observed.removeAll { it.identifier !in preserveIdentifiers }
        contradictions.removeAll { it.identifier !in preserveIdentifiers }
        timeouts.removeAll { it.identifier !in preserveIdentifiers }
        requests.keys.removeAll { it.identifier !in preserveIdentifiers }
        outcomes.keys.removeAll { it.identifier !in preserveIdentifiers }
        noDataConfirmations.keys.removeAll { it.identifier !in preserveIdentifiers }
        rejectedRecords.keys.removeAll { it.identifier !in preserveIdentifiers }
    }

    /** Supplies public signal provenance without issuing a probe. */
    fun signalEvidence(pid: Int, sourceEcu: String? = soleAdvertisedSource(pid)): SignalEvidence {
        // The default source is null when the PID has zero or several owners. With explicit
        // owners, advertised is then false.
        val key = SaePidEvidenceKey(pid, sourceEcu)
        return SignalEvidence(
            advertised = if (explicitEcuOwners) sourceEcu in ownersByPid[pid].orEmpty() else pid in advertisedPids,
            observed = key in observed,
            requested = requests.getOrDefault(key, 0) > 0,
            requestCount = requests.getOrDefault(key, 0),
            outcome = outcomes.getOrDefault(key, PidEvidenceOutcome.UNKNOWN),
            source = "MODE_01",
            sourceOwner = sourceEcu,
            generation = generation,
        )
    }

    /**
     * Aggregate convenience only. Per-owner signalEvidence(pid, owner) is authoritative when
     * source identity matters.
     */
    fun aggregateSignalEvidence(pid: Int): SignalEvidence {
        // Leaves out owners that have no request, no observation and no outcome.
        val relevant = signalEvidenceByOwner(pid).values.filter {
            it.requested || it.observed || it.outcome != PidEvidenceOutcome.UNKNOWN
        }
        // If all owners agree, that outcome is used; otherwise the first one in owner order wins,
        // e.g. A POSITIVE and B TIMEOUT give POSITIVE.
        val serious = relevant.map { it.outcome }.filterNot { it == PidEvidenceOutcome.UNKNOWN }.distinct()
        return SignalEvidence(
            advertised = pid in advertisedPids,
            observed = observed.any { it.identifier == pid },
            requested = relevant.any { it.requested },
            requestCount = relevant.sumOf { it.requestCount },
            outcome = serious.singleOrNull() ?: serious.firstOrNull() ?: PidEvidenceOutcome.UNKNOWN,
            source = "MODE_01",
            sourceOwner = relevant.mapNotNull { it.sourceOwner }.distinct().singleOrNull(),
            generation = generation,
        )
    }

    /**
     * Always empty when no per-ECU map was supplied.
     */
    fun advertisedSources(pid: Int): Set<String> = advertisedOwners[pid].orEmpty()
    /**
     * Null both for zero or several owners and for the lone null owner.
     */
    fun soleAdvertisedSource(pid: Int): String? = ownersByPid[pid]?.singleOrNull()

    /**
     * Without explicit ECU owners every source is accepted; otherwise only advertised owners,
     * or any source for a deliberate probe of a PID without owners.
     */
    fun acceptsSource(pid: Int, sourceEcu: String?, deliberateProbe: Boolean = false): Boolean {
        if (!explicitEcuOwners) return true
        val owners: Set<String?> = advertisedOwners[pid].orEmpty()
        // A PID that no ECU advertised is accepted only as a deliberate probe.
        if (owners.isEmpty()) return deliberateProbe
        return sourceEcu in owners
    }

    /** Accepts when any of the sources is an advertised owner, following the rules of acceptsSource. */
    fun acceptsSources(pid: Int, sourceEcus: Set<String>, deliberateProbe: Boolean = false): Boolean {
        if (!explicitEcuOwners) return true
        val owners = advertisedOwners[pid].orEmpty()
        if (owners.isEmpty()) return deliberateProbe
        return sourceEcus.any { it in owners }
    }

    private fun ownerKey(pid: Int, sourceEcu: String?): SaePidEvidenceKey? {
        val owners = ownersByPid[pid].orEmpty()
        // No owners: evidenceKey then falls back to a key only for deliberate probes.
        if (owners.isEmpty()) return null
        // Without explicit owners any source name passes, e.g. "A" for an advertised PID gets its
        // own key, separate from the null owner.
        return if (!explicitEcuOwners || sourceEcu in owners) SaePidEvidenceKey(pid, sourceEcu) else null
    }

    /** Deliberate probes may record evidence for sources that own nothing. */
    private fun evidenceKey(pid: Int, sourceEcu: String?, deliberateProbe: Boolean): SaePidEvidenceKey? =
        ownerKey(pid, sourceEcu) ?: if (deliberateProbe) SaePidEvidenceKey(pid, sourceEcu) else null

    /**
     * No-data counts and rejected records are not scanned, so a non-owner source whose only
     * evidence is pending no-data counts stays out of status.
     */
    private fun evidenceKeys(pid: Int): Set<SaePidEvidenceKey> =
        (observed + contradictions + timeouts + requests.keys + outcomes.keys).filterTo(LinkedHashSet()) {
            it.identifier == pid
        }

    /**
     * Number of unconfirmed no-data responses that make a key a contradiction.
     */
    private companion object {
        @Deprecated("Live no-data confirmation threshold.")
        const val REQUIRED_LIVE_NO_DATA_CONFIRMATIONS = 3
    }
}
