/*
 * Stores garage slots in Room through GarageSlotDao and moves configuration between those slots
 * and the live stores. captureSnapshot reads the vehicle override, session identity, cluster
 * config and UI preferences into a GarageSnapshot, and applySnapshot writes one back and notifies
 * the cluster server. The active slot index lives in SharedPreferences. Every DAO access first
 * waits on IdentityInitGate, and only indices 1 to 10 are served. Writes are checked against
 * GarageCommercialPolicy before loading, again after the suspending reads, and once more through a
 * precommit hook that checkedMutation passes into the DAO's checked save or delete.
 */
package zenvolor.garage

import android.content.Context
import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.loadVehicleOverride
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import com.welrivex.dashobd.vehicle.saveVehicleOverride
import zenvolor.account.AccountRuntimeHolder
import zenvolor.cluster.ClusterConfigStore
import zenvolor.cluster.ClusterServerHolder
import zenvolor.cluster.applyStoredGarageSnapshot
import zenvolor.entitlement.CommercialActionRejection
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.loadUiPreferences
import zenvolor.persistUiPreferences
import zenvolor.ui.state.ClusterGaugeLayout
import zenvolor.vehicle.IdentityInitGate
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

/** Free-tier ceiling. */
const val GARAGE_FREE_SLOT_LIMIT: Int = 1

/** Hard ceiling on garage slots. */
const val GARAGE_MAX_SLOTS: Int = 10

/**
 * The active slot index has its own preference file; row commands are kept in a separate one as a
 * single comma-joined string.
 */
private const val PREFS_NAME = "zenvolor_garage"
private const val KEY_ACTIVE_SLOT = "active_slot_index"
private const val ROW_COMMAND_PREFS = "zenvolor_row_commands"
private const val ROW_COMMAND_KEY = "commands"

class GarageRepository(
    private val dao: GarageSlotDao,
    private val context: Context,
    private val sessionIdentity: () -> SessionVehicleIdentity? = { null },
    private val activeProfile: () -> VehicleProfile? = { null },
    private val gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree()
) : GarageSlotLifecycleStore, ConnectedVehicleGarageSaveStore {

    private val commercial = GarageCommercialPolicy(gatekeeper)
    private val prefs by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Reads default to slot 1 and are clamped into 1..10, the same range as GARAGE_MAX_SLOTS, so a
    // stored 0 reads as 1 and a stored 12 reads as 10. The setter clamps too and skips the write
    // when the bounded value already matches.
    override var activeSlotIndex: Int
        get() = prefs.getInt(KEY_ACTIVE_SLOT, 1).coerceIn(1, 10)
        internal set(value) {
            val bounded = value.coerceIn(1, 10)
            if (activeSlotIndex == bounded) return
            prefs.edit().putInt(KEY_ACTIVE_SLOT, bounded).apply()
        }

    // Fields resolve in order: saved override, then live session identity, then existingVehicle.
    // The live identity is dropped entirely when it and existingVehicle both carry a non-blank VIN
    // and the two differ; for example, a detected X2 against a stored X1 keeps X1 and ignores the
    // detected year, make, model and trim.
    override fun captureSnapshot(existingVehicle: VehicleSnapshot?): GarageSnapshot {
        val override = loadVehicleOverride(context)
        val identity = sessionIdentity()
        val detectedVin = identity?.vin?.trim()?.takeIf(String::isNotBlank)
        val existingVin = existingVehicle?.vin?.trim()?.takeIf(String::isNotBlank)
        val liveIdentityMismatch = detectedVin != null &&
            existingVin != null &&
            detectedVin != existingVin
        val safeIdentity = identity.takeUnless { liveIdentityMismatch }
        val clusterConfig = ClusterConfigStore(context.filesDir).load()
        val ui = loadUiPreferences(context)
        val rawRowCommands = context
            .getSharedPreferences(ROW_COMMAND_PREFS, Context.MODE_PRIVATE)
            .getString(ROW_COMMAND_KEY, null)
        // Entries are trimmed and blanks dropped, so "a, ,b" yields [a, b], and a missing value
        // gives an empty list.
        val rowCommands = rawRowCommands
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?: emptyList()

        // redlineRpm and gaugeGlowColorHex are stored as 0 and "" when unset, and
        // applySnapshotFields turns those back into null. Engine has no identity fallback, and
        // fuel type, weight and vehicle type come only from existingVehicle, with vehicle type
        // defaulting to car.
        return GarageSnapshot(
            vehicle = VehicleSnapshot(
                year = override.year?.toString() ?: safeIdentity?.detectedYear?.toString() ?: existingVehicle?.year,
                make = override.make ?: safeIdentity?.detectedMake ?: existingVehicle?.make,
                model = override.model ?: safeIdentity?.detectedModel ?: existingVehicle?.model,
                trim = override.trim ?: safeIdentity?.detectedTrim ?: existingVehicle?.trim,
                engine = override.engine ?: existingVehicle?.engine,
                fuelType = existingVehicle?.fuelType,
                vehicleType = existingVehicle?.vehicleType ?: "car",
                weightKg = existingVehicle?.weightKg,
                vin = when {
                    liveIdentityMismatch -> existingVin
                    detectedVin != null -> detectedVin
                    else -> existingVehicle?.vin
                }
            ),
            cluster = ClusterSnapshot(
                ui.clusterGaugeLayout.name,
                clusterConfig
            ),
            uiPrefs = UiPrefsSnapshot(
                textColorHex = ui.textColorHex,
                graphColorHex = ui.graphColorHex,
                shiftLightEnabled = ui.shiftLightEnabled,
                redlineRpm = ui.redlineRpm ?: 0,
                gaugeGlowEnabled = ui.gaugeGlowEnabled,
                gaugeGlowColorHex = ui.gaugeGlowColorHex ?: "",
                clusterLandscapeHome = ui.clusterLandscapeHomeEnabled,
                clusterGaugeLayout = ui.clusterGaugeLayout.name,
                rowCommands = rowCommands
            ),
            vehicleProfile = activeProfile()
        )
    }

    // No existing vehicle is passed, so the VIN comes only from the detected identity and no
    // mismatch can drop it.
    override fun captureConnectedVehicleSnapshot(): GarageSnapshot = captureSnapshot(null)

    // Blocks the calling thread until the identity gate is ready, then returns the first stored
    // snapshot equal to requested. Rows whose JSON fails to decode are skipped, and null means no
    // slot holds it.
    internal fun retainedSnapshotForApplication(requested: GarageSnapshot): GarageSnapshot? = runBlocking {
        IdentityInitGate.awaitReady()
        dao.getAll()
            .asSequence()
            .mapNotNull { slot ->
                runCatching { GarageSnapshot.fromJson(slot.snapshotJson) }.getOrNull()
            }
            .firstOrNull { retained ->
                retained == requested
            }
    }

    // A null result from applyStoredGarageSnapshot is accepted only for the all-default snapshot,
    // which resets the cluster store instead; any other snapshot returns false without touching
    // the override or preferences.
    private fun applySnapshot(snapshot: GarageSnapshot): Boolean {
        val store = ClusterConfigStore(context.filesDir)
        val applied = store.applyStoredGarageSnapshot(this, snapshot)
        if (applied == null) {
            val empty = GarageSnapshot(
                vehicle = VehicleSnapshot(),
                cluster = ClusterSnapshot(),
                uiPrefs = UiPrefsSnapshot()
            )
            if (snapshot != empty) return false
            store.reset()
        }
        // When the cluster store returns a snapshot, that result replaces the requested one for
        // the override and preference writes.
        applySnapshotFields(applied ?: snapshot)
        ClusterServerHolder.notifyStoredConfigChanged()
        return true
    }

    // An empty slot 1 can always be activated, while empty slots 2 to 10 need SAVABLE_PROFILES. An
    // empty slot applies the all-default snapshot, an undecodable one fails, and the active index
    // changes only after the apply succeeds.
    override fun activateStoredSlot(index: Int): Boolean {
        if (index !in 1..10) return false
        val storedSlot = loadSlotSync(index)
        if (storedSlot == null && index > 1 && !gatekeeper.isAllowed(ZenvoLorFeature.SAVABLE_PROFILES)) return false
        val snapshot = if (storedSlot == null) GarageSnapshot(
            vehicle = VehicleSnapshot(),
            cluster = ClusterSnapshot(),
            uiPrefs = UiPrefsSnapshot()
        ) else runCatching { GarageSnapshot.fromJson(storedSlot.snapshotJson) }.getOrNull() ?: return false
        if (!applySnapshot(snapshot)) return false
        activeSlotIndex = index
        return true
    }

    // Uses the same default snapshot as an empty slot, but resets the cluster store first and
    // leaves the active slot index alone.
    fun resetCurrentConfiguration() {
        ClusterConfigStore(context.filesDir).reset()
        applySnapshotFields(GarageSnapshot(
            vehicle = VehicleSnapshot(),
            cluster = ClusterSnapshot(),
            uiPrefs = UiPrefsSnapshot()
        ))
        ClusterServerHolder.notifyStoredConfigChanged()
    }

    // Overwrites the vehicle override and the snapshot's UI preference fields, keeping preference
    // fields the snapshot does not carry.
    private fun applySnapshotFields(snapshot: GarageSnapshot) {
        saveVehicleOverride(
            context,
            VehicleOverride(
                year = snapshot.vehicle.year?.toIntOrNull(),
                make = snapshot.vehicle.make,
                model = snapshot.vehicle.model,
                trim = snapshot.vehicle.trim,
                engine = snapshot.vehicle.engine
            )
        )

        val ui = loadUiPreferences(context)
        // Matched case-insensitively against each layout's name or key; no match falls back to
        // BALANCED.
        val layout = snapshot.uiPrefs.clusterGaugeLayout.let { name ->
            ClusterGaugeLayout.entries.firstOrNull {
                it.name.equals(name, ignoreCase = true) || it.key.equals(name, ignoreCase = true)
            }
        }
        persistUiPreferences(
            context,
            ui.copy(
                textColorHex = snapshot.uiPrefs.textColorHex,
                graphColorHex = snapshot.uiPrefs.graphColorHex,
                shiftLightEnabled = snapshot.uiPrefs.shiftLightEnabled,
                redlineRpm = snapshot.uiPrefs.redlineRpm.takeIf { it > 0 },
                gaugeGlowEnabled = snapshot.uiPrefs.gaugeGlowEnabled,
                gaugeGlowColorHex = snapshot.uiPrefs.gaugeGlowColorHex.takeIf { it.isNotEmpty() },
                clusterLandscapeHomeEnabled = snapshot.uiPrefs.clusterLandscapeHome,
                clusterGaugeLayout = layout ?: ClusterGaugeLayout.BALANCED
            )
        )

        // Joined with commas to mirror the split in captureSnapshot.
        context
            .getSharedPreferences(ROW_COMMAND_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ROW_COMMAND_KEY, snapshot.uiPrefs.rowCommands.joinToString(","))
            .apply()
    }

    // Without a caller admission, one is requested from the policy. Slot 1 with no caller
    // admission takes the free path, where the commercial check runs only when the theme, layout
    // or name changes.
    override suspend fun saveSlot(
        index: Int,
        name: String,
        snapshot: GarageSnapshot,
        admission: CommercialAdmission?
    ): CommercialActionResult<Unit> {
        val owned = admission ?: commercial.admit()
        return saveSlotOwned(
            index,
            name,
            snapshot,
            owned,
            admissionIsPaid = index > 1 || admission != null,
            connectedRequest = null
        )
    }

    // Connected saves are always treated as paid and are also rejected as STALE_ACTION once the
    // request stops being current.
    override suspend fun saveConnectedSlot(
        index: Int,
        name: String,
        snapshot: GarageSnapshot,
        request: ConnectedGarageSaveRequest
    ): CommercialActionResult<Unit> =
        saveSlotOwned(
            index,
            name,
            snapshot,
            request.admission,
            admissionIsPaid = true,
            connectedRequest = request
        )

    // The order matters: staleness and paid checks run before any waiting, are repeated after the
    // suspending gate wait and DAO read, and run again in the precommit hook, so an admission or
    // request that lapses in between stops the write.
    private suspend fun saveSlotOwned(
        index: Int,
        name: String,
        snapshot: GarageSnapshot,
        owned: CommercialAdmission?,
        admissionIsPaid: Boolean,
        connectedRequest: ConnectedGarageSaveRequest?
    ): CommercialActionResult<Unit> {
        connectedRequest.staleRejection()?.let { return it }
        if (admissionIsPaid) {
            commercial.check(owned)?.let { return it }
        }
        IdentityInitGate.awaitReady()
        if (index !in 1..10) return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
        val existing = dao.get(index)
        connectedRequest.staleRejection()?.let { return it }
        val existingSnapshot = existing?.let { slot ->
            runCatching { GarageSnapshot.fromJson(slot.snapshotJson) }.getOrNull()
        }
        val currentConfig = captureSnapshot(null)
        val requestedTheme = snapshot.uiPrefs
        val currentTheme = currentConfig.uiPrefs
        // A theme counts as changed only if it differs from both the live configuration and the
        // slot's stored one, so re-saving the live theme or the theme already in the slot needs no
        // CUSTOM_THEMES. A missing or undecodable stored slot compares as null.
        val themeChanged = requestedTheme.themeFields() != currentTheme.themeFields() &&
            requestedTheme.themeFields() != existingSnapshot?.uiPrefs?.themeFields()
        if (themeChanged) {
            (gatekeeper.require(ZenvoLorFeature.CUSTOM_THEMES) as? FeatureGateResult.Blocked)
                ?.let { return CommercialActionResult.Blocked(it) }
            commercial.check(owned)?.let { return it }
        }
        // The same rule applies to cluster config, gauge layout and row commands, checked against
        // CUSTOM_LAYOUTS.
        val layoutChanged = snapshot.layoutFields() != currentConfig.layoutFields() &&
            snapshot.layoutFields() != existingSnapshot?.layoutFields()
        if (layoutChanged) {
            (gatekeeper.require(ZenvoLorFeature.CUSTOM_LAYOUTS) as? FeatureGateResult.Blocked)
                ?.let { return CommercialActionResult.Blocked(it) }
            commercial.check(owned)?.let { return it }
        }
        // A rename through save only counts for an existing slot; a new slot's name is free.
        val nameChanged = existing != null && existing.name != name
        if (nameChanged) commercial.check(owned)?.let { return it }
        if (admissionIsPaid) commercial.check(owned)?.let { return it }
        // The precommit hook re-runs whichever checks applied above, inside the DAO's checked
        // save.
        return checkedMutation(
            precommit = {
                connectedRequest.staleRejection() ?: if (
                    admissionIsPaid || themeChanged || layoutChanged || nameChanged
                ) commercial.check(owned) else null
            }
        ) {
            dao.saveChecked(
                GarageSlot(index, name, snapshot.toJson(), System.currentTimeMillis()),
                it
            )
        }
    }

    private fun ConnectedGarageSaveRequest?.staleRejection(): CommercialActionResult<Unit>? =
        if (this == null || isCurrent()) null
        else CommercialActionResult.Rejected(CommercialActionRejection.STALE_ACTION)

    // Only these four fields gate on CUSTOM_THEMES; shift light, redline and landscape home are
    // saved without that check.
    private fun UiPrefsSnapshot.themeFields(): List<Any?> = listOf(
        textColorHex,
        graphColorHex,
        gaugeGlowEnabled,
        gaugeGlowColorHex
    )

    private fun GarageSnapshot.layoutFields(): Triple<ClusterSnapshot, String, List<String>> =
        Triple(cluster, uiPrefs.clusterGaugeLayout, uiPrefs.rowCommands)

    // Renaming is always checked, with no free path. The slot must already exist, and a blank or
    // whitespace name becomes defaultGarageSlotName(index).
    override suspend fun renameSlot(
        index: Int,
        name: String,
        admission: CommercialAdmission?
    ): CommercialActionResult<Unit> {
        val owned = admission ?: commercial.admit()
        commercial.check(owned)?.let { return it }
        IdentityInitGate.awaitReady()
        if (index !in 1..10) return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
        val slot = dao.get(index) ?: return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
        commercial.check(owned)?.let { return it }
        val resolvedName = name.trim().ifBlank { defaultGarageSlotName(index) }
        return checkedMutation(precommit = { commercial.check(owned) }) {
            dao.saveChecked(slot.copy(name = resolvedName), it)
        }
    }

    /** Autofilled saves always go through the admission check. */
    suspend fun saveAutofilledSlot(
        index: Int,
        name: String,
        snapshot: GarageSnapshot,
        admission: CommercialAdmission? = null
    ): CommercialActionResult<Unit> {
        // Checked here even for slot 1, then again inside saveSlotOwned as a paid save.
        val owned = admission ?: commercial.admit()
        commercial.check(owned)?.let { return it }
        return saveSlotOwned(
            index,
            name,
            snapshot,
            owned,
            admissionIsPaid = true,
            connectedRequest = null
        )
    }

    override suspend fun loadSlot(index: Int): GarageSlot? {
        IdentityInitGate.awaitReady()
        return if (index !in 1..10) null else dao.get(index)
    }

    // Blocks the calling thread with runBlocking for the gate wait and the DAO read.
    override fun loadSlotSync(index: Int): GarageSlot? =
        if (index !in 1..10) null
        else runBlocking {
            IdentityInitGate.awaitReady()
            dao.get(index)
        }

    override suspend fun getAllSlots(): List<GarageSlot> {
        IdentityInitGate.awaitReady()
        return dao.getAll().filter { it.slotIndex in 1..10 }
    }

    override suspend fun deleteSlot(
        index: Int,
        admission: CommercialAdmission?
    ): CommercialActionResult<Unit> {
        val owned = admission ?: commercial.admit()
        commercial.check(owned)?.let { return it }
        IdentityInitGate.awaitReady()
        if (index !in 1..10) return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
        commercial.check(owned)?.let { return it }
        val result = checkedMutation(precommit = { commercial.check(owned) }) {
            dao.deleteChecked(index, it)
        }
        // Deleting the active slot resets the active index to 1 but applies nothing, so the live
        // configuration stays as it was.
        if (result is CommercialActionResult.Completed && activeSlotIndex == index) {
            activeSlotIndex = 1
        }
        return result
    }

    override suspend fun duplicateSlot(
        fromIndex: Int,
        toIndex: Int,
        admission: CommercialAdmission?
    ): CommercialActionResult<Unit> {
        val owned = admission ?: commercial.admit()
        commercial.check(owned)?.let { return it }
        IdentityInitGate.awaitReady()
        if (fromIndex !in 1..10 || toIndex !in 1..10) {
            return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
        }
        val source = dao.get(fromIndex)
            ?: return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
        commercial.check(owned)?.let { return it }
        return checkedMutation(precommit = { commercial.check(owned) }) {
            // Name, JSON and profileId are taken from the source row and written under toIndex
            // with a fresh timestamp; because copy is positional, profileId keeps the source's
            // value.
            dao.saveChecked(
                source.copy(toIndex, source.name, source.snapshotJson, System.currentTimeMillis()),
                it
            )
        }
    }

    // The DAO receives a callback that runs precommit. A non-null result is thrown as
    // MutationDenied, escapes the mutation and becomes the return value, while any other exception
    // propagates.
    private suspend fun checkedMutation(
        precommit: () -> CommercialActionResult<Unit>?,
        mutation: suspend (() -> Unit) -> Unit
    ): CommercialActionResult<Unit> = try {
        mutation {
            precommit()?.let { throw MutationDenied(it) }
        }
        CommercialActionResult.Completed(Unit)
    } catch (denied: MutationDenied) {
        denied.result
    }

    private class MutationDenied(val result: CommercialActionResult<Unit>) : RuntimeException()

    // The lifted profile gets the current time and an id built from the slot index; for example,
    // slot 3 gives veh_slot3.
    fun decodeSnapshot(slot: GarageSlot): GarageSnapshot =
        GarageSnapshot.fromJson(slot.snapshotJson).withLiftedProfile(
            Clock.System.now().toString(),
            "veh_slot${slot.slotIndex}"
        )

    /**
     * True when the live capture differs from the active slot's stored configuration.
     * Profile timestamps are blanked on both sides before comparing.
     */
    suspend fun isDirty(): Boolean {
        IdentityInitGate.awaitReady()
        val activeSlot = dao.get(activeSlotIndex) ?: return false
        /**
         * The lifted decode is used only when a live profile exists; otherwise the stored snapshot
         * is compared as decoded.
         */
        val storedNormalized = if (activeProfile() == null) {
            GarageSnapshot.fromJson(activeSlot.snapshotJson)
        } else {
            decodeSnapshot(activeSlot)
        }
        /**
         * The stored vehicle is passed as the fallback, so fields with no override or identity
         * value compare equal to the stored ones.
         */
        val live = captureSnapshot(storedNormalized.vehicle)
        val storedCmp = storedNormalized.copy(
            vehicleProfile = storedNormalized.vehicleProfile?.copy(createdAt = "", updatedAt = "")
        )
        val liveCmp = live.copy(
            vehicleProfile = live.vehicleProfile?.copy(createdAt = "", updatedAt = "")
        )
        return storedCmp != liveCmp
    }
}
