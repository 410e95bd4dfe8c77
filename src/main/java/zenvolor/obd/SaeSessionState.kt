/*
 * Holds the latest accepted OBD results for one session, guarded by a generation counter. Callers
 * pass the generation their request started under to publish or replaceSupport, and a mismatch
 * drops the result, so replies from before protocolChanged never reach the stores it just cleared.
 * DTC services replace a whole category store and mark it KNOWN, while live, freeze-frame and
 * monitor records merge in by their stateKey(). Getters hand out copies of the internal
 * collections. VIN results are gated separately by the identity token set through setManualVin.
 */
package zenvolor.obd

import com.welrivex.dashobd.obd.VinParser

/**
 * The generation parameter defaults to initialGeneration; only protocolChanged advances it
 * afterwards.
 */
class SaeSessionState(initialGeneration: Long = 1L, generation: Long = initialGeneration) {
    var generation: Long = generation
        private set
    var protocol: String? = null
        private set
    /**
     * publishVin accepts a result only when its token equals this value, which is the initial
     * value until setManualVin replaces it.
     */
    private var vehicleIdentityToken: Long = 0L
    var vehicleVin: String? = null
        private set
    var vehicleVinProvenance: String? = null
        private set
    var activeUiStore: SaeService = SaeService.MODE_01
    var readinessComplete: Boolean = true
        private set
    private val mutableCurrent = linkedMapOf<SaeStateKey, SaePayloadRecord>()
    private val mutableFreeze = linkedMapOf<SaeStateKey, SaePayloadRecord>()
    /**
     * Every category gets its map up front, so getValue on any category never throws.
     */
    private val mutableDtcs = SaeDtcCategory.entries.associateWith {
        linkedMapOf<SaeStateKey, SaePayloadRecord>()
    }.toMutableMap()
    private val mutableMonitors = linkedMapOf<SaeStateKey, SaePayloadRecord>()
    private val mutableSupport = linkedMapOf<String, Set<Int>>()
    /**
     * Each category stays UNKNOWN until a DTC publish or clearMutableEmissionsState marks it
     * KNOWN.
     */
    private val mutableDtcKnowledge = SaeDtcCategory.entries.associateWith {
        SaeStoreKnowledge.UNKNOWN
    }.toMutableMap()
    private val mutableDtcTransitions = mutableListOf<SaeDtcTransition>()

    /**
     * toMap and toList return snapshots, so later publishes do not show through a map or list a
     * caller already holds.
     */
    val currentData: Map<SaeStateKey, SaePayloadRecord> get() = mutableCurrent.toMap()
    val freezeFrames: Map<SaeStateKey, SaePayloadRecord> get() = mutableFreeze.toMap()
    val storedDtcs: List<SaePayloadRecord> get() = mutableDtcs.getValue(SaeDtcCategory.STORED).values.toList()
    val pendingDtcs: List<SaePayloadRecord> get() = mutableDtcs.getValue(SaeDtcCategory.PENDING).values.toList()
    val permanentDtcs: List<SaePayloadRecord> get() = mutableDtcs.getValue(SaeDtcCategory.PERMANENT).values.toList()
    val monitorResults: Map<SaeStateKey, SaePayloadRecord> get() = mutableMonitors.toMap()
    val supportByEcu: Map<String, Set<Int>> get() = mutableSupport.toMap()
    val dtcKnowledge: Map<SaeDtcCategory, SaeStoreKnowledge> get() = mutableDtcKnowledge.toMap()
    val dtcTransitions: List<SaeDtcTransition> get() = mutableDtcTransitions.toList()

    fun publish(
        result: SaeServiceResult,
        requestGeneration: Long,
        acceptedCurrentPids: Set<Int>? = null,
        acceptedSourcesByPid: Map<Int, Set<String>>? = null
    ): Boolean {
        // A result requested under an older generation is dropped, and nothing changes.
        if (requestGeneration != generation) return false
        // Any other outcome leaves state untouched and returns false.
        if (result.semanticOutcome !in setOf(SaeOutcome.POSITIVE, SaeOutcome.VALID_EMPTY)) return false
        if (result.service in setOf(SaeService.MODE_03, SaeService.MODE_07, SaeService.MODE_0A)) {
            val category = result.service.dtcCategory()
            val target = mutableDtcs.getValue(category)
            if (category == SaeDtcCategory.STORED) {
                // A code already held as pending that now arrives as stored is logged once as a
                // PENDING to STORED transition; the check on the next lines skips repeats.
                val pendingCodes = mutableDtcs.getValue(SaeDtcCategory.PENDING).values.mapNotNull { it.dtcCode }.toSet()
                result.payloadRecords.mapNotNull { it.dtcCode }.forEach { code ->
                    if (code in pendingCodes) {
                        val transition = SaeDtcTransition(code, SaeDtcCategory.PENDING, SaeDtcCategory.STORED)
                        if (transition !in mutableDtcTransitions) mutableDtcTransitions += transition
                    }
                }
            }
            // The store is replaced, not merged, so a VALID_EMPTY result with no records empties
            // it yet still marks it KNOWN.
            target.clear()
            // The data list is copied so the stored record does not share the caller's list.
            result.payloadRecords.forEach { target[it.stateKey()] = it.copy(data = it.data.toList()) }
            mutableDtcKnowledge[category] = SaeStoreKnowledge.KNOWN
            return true
        }
        result.payloadRecords.forEach { source ->
            val payload = source.copy(data = source.data.toList(), allSources = source.allSources.toSet())
            when (result.service) {
                SaeService.MODE_01 -> {
                    if (isCurrentAccepted(source, acceptedCurrentPids, acceptedSourcesByPid)) {
                        mutableCurrent[payload.stateKey()] = payload
                    }
                }
                SaeService.MODE_02 -> mutableFreeze[payload.stateKey()] = payload
                SaeService.MODE_05, SaeService.MODE_06 -> {
                    // Skip identifiers that are multiples of 0x20 (support bitmaps)
                    if (payload.identifier == null || payload.identifier % 0x20 != 0) {
                        // For example, identifier 0x40 is dropped, while 0x41 and a null
                        // identifier are stored.
                        mutableMonitors[payload.stateKey()] = payload
                    }
                }
                else -> Unit
            }
        }
        // MODE_01 reports true only if at least one record passed the filter, so an empty MODE_01
        // result returns false. Other services, including ones stored nowhere, return true.
        return if (result.service == SaeService.MODE_01) {
            result.payloadRecords.any { isCurrentAccepted(it, acceptedCurrentPids, acceptedSourcesByPid) }
        } else {
            true
        }
    }

    private fun isCurrentAccepted(
        payload: SaePayloadRecord,
        acceptedCurrentPids: Set<Int>?,
        acceptedSourcesByPid: Map<Int, Set<String>>?
    ): Boolean {
        val pid = payload.identifier
        // Once a PID set is given, records with no identifier or an unlisted one are rejected.
        if (acceptedCurrentPids != null && (pid == null || pid !in acceptedCurrentPids)) {
            return false
        }
        val acceptedForPid = pid?.let { acceptedSourcesByPid?.get(it) }
        // Without a source list for the PID, the record is accepted. For example, with PID 0x0C
        // allowed only from "7E8", a record from "7E9" is rejected.
        return acceptedForPid?.any { it == payload.sourceEcu } ?: true
    }

    fun markDtcUnknown(category: SaeDtcCategory) {
        mutableDtcKnowledge[category] = SaeStoreKnowledge.UNKNOWN
    }

    fun replaceSupport(support: Map<String, Set<Int>>, requestGeneration: Long): Boolean {
        if (requestGeneration != generation) return false
        mutableSupport.clear()
        // The whole support map is replaced, with each PID set copied.
        support.forEach { (ecu, pids) -> mutableSupport[ecu] = pids.toSet() }
        return true
    }

    /**
     * Results follow the enum's entry order.
     */
    fun categoriesFor(code: String): Set<SaeDtcCategory> =
        SaeDtcCategory.entries.filterTo(linkedSetOf()) { category ->
            mutableDtcs.getValue(category).values.any { it.dtcCode == code }
        }

    /**
     * The permanent store and its knowledge are left as they are; stored and pending become
     * known-empty, and readiness is reset.
     */
    fun clearMutableEmissionsState() {
        mutableDtcs.getValue(SaeDtcCategory.STORED).clear()
        mutableDtcs.getValue(SaeDtcCategory.PENDING).clear()
        mutableDtcKnowledge[SaeDtcCategory.STORED] = SaeStoreKnowledge.KNOWN
        mutableDtcKnowledge[SaeDtcCategory.PENDING] = SaeStoreKnowledge.KNOWN
        readinessComplete = false
    }

    fun clearSimulatorMutableEmissionsState() {
        clearMutableEmissionsState()
    }

    fun protocolChanged(newGeneration: Long, protocol: String) {
        // require throws IllegalArgumentException unless the generation strictly increases. The
        // VIN, identity token and readinessComplete survive the reset.
        require(newGeneration > generation)
        generation = newGeneration
        this.protocol = protocol
        mutableCurrent.clear()
        mutableFreeze.clear()
        mutableDtcs.values.forEach { it.clear() }
        mutableMonitors.clear()
        mutableSupport.clear()
        mutableDtcTransitions.clear()
        mutableDtcKnowledge.keys.forEach { mutableDtcKnowledge[it] = SaeStoreKnowledge.UNKNOWN }
    }

    fun setManualVin(value: String, identityToken: Long) {
        require(VinParser.isValid(value))
        vehicleVin = value
        vehicleVinProvenance = "MANUAL"
        vehicleIdentityToken = identityToken
    }

    fun publishVin(result: SaeServiceResult, identityToken: Long): Boolean {
        // Only a strictly POSITIVE outcome counts here.
        if (identityToken != vehicleIdentityToken || result.semanticOutcome != SaeOutcome.POSITIVE) return false
        // Exactly one record with a non-null textValue is required; otherwise the VIN stays
        // unchanged.
        val vin = result.payloadRecords.singleOrNull()?.textValue ?: return false
        vehicleVin = vin
        vehicleVinProvenance = "MODE_09"
        return true
    }
}
