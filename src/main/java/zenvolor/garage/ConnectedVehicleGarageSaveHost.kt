/*
 * Drives the prompt that offers to save the connected vehicle into one of ten garage slots.
 * onVehicleConnected normalizes the VIN, looks for it in the stored slots and publishes an Offer
 * if it is absent; requestSave, selectSlot and confirmOverwrite then move the prompt through
 * ChooseSlot and ConfirmOverwrite to persist. All steps share the prompt StateFlow, the observed
 * connection and a generation counter. Each action rechecks after every suspension point, so a
 * disconnect, a new connection or a lost admission cancels work in progress.
 */
package zenvolor.garage

import com.welrivex.dashobd.obd.VinParser
import com.welrivex.dashobd.vehicle.profile.VinSource
import zenvolor.account.AccountRuntimeHolder
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Trims and uppercases the VIN, then yields null for a null input or for any result that
 * VinParser.isValid rejects.
 */
internal fun String?.normalizeVin(): String? = this
    ?.trim()
    ?.uppercase()
    ?.takeIf(VinParser::isValid)

internal class ConnectedVehicleGarageSaveHost(
    private val store: ConnectedVehicleGarageSaveStore,
    private val gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
) {
    // connection pairs the session id with the normalized VIN; admission is rechecked at every
    // step.
    private data class SaveFlow(
        val generation: Long,
        val connection: Pair<Long, String>,
        val vehicle: ConnectedVehicleGarageIdentity,
        val admission: CommercialAdmission?,
    )

    private val commercial = GarageCommercialPolicy(gatekeeper)
    private val _prompt = MutableStateFlow<ConnectedVehicleGaragePrompt?>(null)
    val prompt: StateFlow<ConnectedVehicleGaragePrompt?> = _prompt.asStateFlow()
    @Volatile
    private var observedConnection: Pair<Long, String>? = null
    private var latestVehicle: ConnectedVehicleGarageIdentity? = null
    // True once the saved-slot lookup for the observed connection has finished, so repeated
    // identity updates skip it.
    private var observationResolved = false
    // Bumped on each lookup and on disconnect, so only the newest lookup may act on its result.
    private var observationAttempt = 0L
    @Volatile
    private var activeFlow: SaveFlow? = null
    // Incremented by invalidateFlow; a flow or lookup that recorded a different generation is
    // stale.
    @Volatile
    private var generation = 0L
    @Volatile
    private var savingFlow: SaveFlow? = null

    suspend fun onVehicleConnected(sessionId: Long, identity: ConnectedVehicleGarageIdentity?) {
        val admission = commercial.admit()
        // A non-null check result drops any prompt and resets, so the next call looks the VIN up
        // again.
        if (commercial.check(admission) != null) {
            invalidateFlow()
            observationResolved = false
            return
        }
        // An existing flow whose own admission no longer passes is dropped, but this call
        // continues with its fresh admission.
        activeFlow?.takeIf { commercial.check(it.admission) != null }?.let {
            invalidateFlow()
            observationResolved = false
        }
        if (identity == null) {
            cancel()
            return
        }
        val vin = identity.vin.normalizeVin() ?: run {
            cancel()
            return
        }
        val normalizedIdentity = identity.copy(vin)
        val connection = sessionId to vin

        // A different session or VIN starts a new observation and drops the old prompt; the same
        // pair only refreshes the vehicle and stops if the lookup already ran.
        if (observedConnection != connection) {
            observedConnection = connection
            latestVehicle = normalizedIdentity
            observationResolved = false
            observationAttempt++
            invalidateFlow()
        } else {
            latestVehicle = normalizedIdentity
            updateActiveVehicle(connection, normalizedIdentity)
            if (observationResolved) return
        }

        // Generation and attempt are captured before the suspending lookup and compared after it.
        val observationGeneration = generation
        val attempt = ++observationAttempt
        // Takes the VIN from each slot's profile, falling back to its vehicle record; snapshots
        // that fail to parse count as no match.
        val vinSaved = store.getAllSlots().any { slot ->
            val saved = runCatching { GarageSnapshot.fromJson(slot.snapshotJson) }.getOrNull()
            val savedVin = saved?.vehicleProfile?.vin ?: saved?.vehicle?.vin
            savedVin.normalizeVin() == vin
        }
        // Ignore the lookup if the connection or observation changed while slots were loading.
        if (generation != observationGeneration ||
            observedConnection != connection ||
            observationAttempt != attempt
        ) return
        if (commercial.check(admission) != null) {
            invalidateFlow()
            observationResolved = false
            return
        }
        // Marked resolved even when the VIN is already saved, so no Offer appears for it during
        // this connection.
        observationResolved = true
        if (vinSaved) return
        // Uses the newest identity recorded for this connection, which may have arrived during the
        // lookup.
        val vehicle = latestVehicle ?: normalizedIdentity
        activeFlow = SaveFlow(
            generation = observationGeneration,
            connection = connection,
            vehicle = vehicle,
            admission = admission,
        )
        _prompt.value = ConnectedVehicleGaragePrompt.Offer(vehicle)
    }

    fun onDisconnected() {
        observedConnection = null
        latestVehicle = null
        observationResolved = false
        observationAttempt++
        invalidateFlow()
    }

    // Clears the prompt only if it is still the instance the caller saw; with the default argument
    // it always matches.
    fun decline(expected: ConnectedVehicleGaragePrompt? = _prompt.value) {
        if (_prompt.value === expected) invalidateFlow()
    }

    suspend fun requestSave(expected: ConnectedVehicleGaragePrompt? = _prompt.value) {
        if (_prompt.value !== expected) return
        val offer = _prompt.value as? ConnectedVehicleGaragePrompt.Offer ?: return
        val flow = activeFlow ?: return
        if (!isCurrent(flow, offer)) return
        // Always lists slots 1 to 10, each with its saved name or the default; saved slots outside
        // that range are ignored, and among duplicate indexes the last wins.
        val choices = store.getAllSlots()
            .associateBy { it.slotIndex }
            .let { saved ->
                (1..10).map { index ->
                    val slot = saved[index]
                    ConnectedVehicleGarageSlotChoice(
                        slotIndex = index,
                        name = slot?.name ?: defaultGarageSlotName(index),
                        occupied = saved.containsKey(index),
                    )
                }
            }
        if (!isCurrent(flow, offer)) return
        _prompt.value = ConnectedVehicleGaragePrompt.ChooseSlot(
            offer.vehicle,
            choices,
        )
    }

    suspend fun selectSlot(index: Int, expected: ConnectedVehicleGaragePrompt? = _prompt.value) {
        if (_prompt.value !== expected) return
        val choice = _prompt.value as? ConnectedVehicleGaragePrompt.ChooseSlot ?: return
        val flow = activeFlow ?: return
        if (!isCurrent(flow, choice) || index !in 1..10) return
        val existing = store.loadSlot(index)
        if (!isCurrent(flow, choice)) return
        // An occupied slot needs confirmation and keeps its stored name; an empty slot is saved at
        // once under the default name.
        if (existing != null) {
            _prompt.value = ConnectedVehicleGaragePrompt.ConfirmOverwrite(
                vehicle = choice.vehicle,
                slot = ConnectedVehicleGarageSlotChoice(index, existing.name, true),
            )
            return
        }

        persist(
            index = index,
            name = defaultGarageSlotName(index),
            flow = flow,
            expected = choice,
        )
    }

    suspend fun confirmOverwrite(expected: ConnectedVehicleGaragePrompt? = _prompt.value) {
        if (_prompt.value !== expected) return
        val choice = _prompt.value as? ConnectedVehicleGaragePrompt.ConfirmOverwrite ?: return
        val flow = activeFlow ?: return
        if (!isCurrent(flow, choice)) return
        persist(
            index = choice.slot.slotIndex,
            name = choice.slot.name,
            flow = flow,
            expected = choice,
        )
    }

    fun cancel(expected: ConnectedVehicleGaragePrompt? = _prompt.value) {
        if (_prompt.value === expected) invalidateFlow()
    }

    // Bumping generation makes every captured SaveFlow and lookup stale, so isCurrent fails for
    // them.
    private fun invalidateFlow() {
        generation++
        activeFlow = null
        _prompt.value = null
    }

    private fun updateActiveVehicle(
        connection: Pair<Long, String>,
        vehicle: ConnectedVehicleGarageIdentity,
    ) {
        val flow = activeFlow ?: return
        // Skipped during persist, because replacing activeFlow would make the running save fail
        // its identity check.
        if (flow.connection != connection || savingFlow === flow) return
        activeFlow = flow.copy(vehicle = vehicle)
        // The copies give the prompt a new identity, so actions still holding the previous
        // instance are ignored.
        _prompt.value = when (val prompt = _prompt.value) {
            null -> null
            is ConnectedVehicleGaragePrompt.Offer -> prompt.copy(vehicle = vehicle)
            is ConnectedVehicleGaragePrompt.ChooseSlot -> prompt.copy(vehicle = vehicle)
            is ConnectedVehicleGaragePrompt.ConfirmOverwrite ->
                prompt.copy(vehicle = vehicle)
        }
    }

    private fun isCurrent(
        flow: SaveFlow,
        expected: ConnectedVehicleGaragePrompt,
    ): Boolean {
        // A lost admission also invalidates the flow if it is still active.
        if (commercial.check(flow.admission) != null) {
            if (activeFlow === flow) invalidateFlow()
            return false
        }
        return activeFlow === flow &&
            generation == flow.generation &&
        observedConnection == flow.connection &&
        _prompt.value === expected
    }

    private suspend fun persist(
        index: Int,
        name: String,
        flow: SaveFlow,
        expected: ConnectedVehicleGaragePrompt,
    ) {
        if (!isCurrent(flow, expected)) return
        // Stops identity refreshes from replacing the flow mid-save; finally clears it only if no
        // other save took over.
        savingFlow = flow
        try {
            val capture = store.captureConnectedVehicleSnapshot()
            if (!isCurrent(flow, expected)) return
            val vehicle = flow.vehicle
            // The profile takes the flow's VIN, and a missing vinSource becomes ObdMode09; a null
            // profile stays null.
            val profile = vehicle.profile?.copy(
                vin = vehicle.vin,
                vinSource = vehicle.profile.vinSource ?: VinSource.ObdMode09,
            )
            // Overlays the connected identity onto the captured snapshot; year 2019 is stored as
            // "2019", and null stays null.
            val snapshot = capture.copy(
                vehicle = capture.vehicle.copy(
                    year = vehicle.year?.toString(),
                    make = vehicle.make,
                    model = vehicle.model,
                    trim = vehicle.trim,
                    engine = vehicle.engine,
                    vin = vehicle.vin,
                ),
                vehicleProfile = profile,
            )
            if (!isCurrent(flow, expected)) return
            val request = ConnectedGarageSaveRequest(
                admission = flow.admission,
                current = { isCurrent(flow, expected) },
            )
            val result = store.saveConnectedSlot(
                index = index,
                name = name,
                snapshot = snapshot,
                request = request,
            )
            // Completion or staleness ends the flow; a rejection while the flow is still current
            // leaves the prompt in place.
            if (activeFlow === flow && (result is CommercialActionResult.Completed || !isCurrent(flow, expected))) {
                invalidateFlow()
            }
        } finally {
            if (savingFlow === flow) savingFlow = null
        }
    }
}
