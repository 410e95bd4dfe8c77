/*
 * Persists custom layout snapshots in a private SharedPreferences file, one JSON string per slot,
 * keyed by the prefix plus the enum constant name, so CUSTOM_2 is stored under "slot_CUSTOM_2".
 * Saving first asks the gatekeeper for the custom-layouts feature and writes nothing when blocked,
 * while clearing is not gated. Each successful save and each clear bumps a version counter exposed
 * as a StateFlow, so observers can re-read slot states or snapshots after a change.
 */
package zenvolor.layout

import android.content.Context
import zenvolor.account.AccountRuntimeHolder
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Simple SharedPreferences-backed service for persisting custom layout slots.
 * Layouts are serialized as JSON [LayoutSnapshot] objects per slot key.
 */
object CustomLayoutServiceHolder {
    private const val PREFS_NAME = "zenvolor_custom_layouts"
    private const val KEY_PREFIX = "slot_"

    /**
     * Starts at 0 and only ever increases, so each distinct value marks one completed save or
     * clear.
     */
    private val _slotStateVersion = MutableStateFlow(0)
    val slotStateVersion: StateFlow<Int> = _slotStateVersion.asStateFlow()

    /**
     * When no gatekeeper is passed, the default argument is evaluated anew on each call, so the
     * current runtime gatekeeper is used.
     */
    fun saveToSlot(
        context: Context,
        slot: CustomLayoutSlotName,
        snapshot: LayoutSnapshot,
        gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
    ): CommercialActionResult<Unit> {
        val gateResult = gatekeeper.require(ZenvoLorFeature.CUSTOM_LAYOUTS)
        if (gateResult is FeatureGateResult.Blocked) {
            return CommercialActionResult.Blocked(gateResult)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadSlot right after this sees the new JSON.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PREFIX + slot.name, Json.encodeToString(snapshot))
            .apply()
        // Bumped only after the write is queued, so collectors that react to the new value read
        // the updated slot.
        _slotStateVersion.value += 1
        return CommercialActionResult.Completed(Unit)
    }

    fun loadSlot(context: Context, slot: CustomLayoutSlotName): LayoutSnapshot? {
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PREFIX + slot.name, null) ?: return null
        // A stored string that no longer decodes as a LayoutSnapshot yields null, the same result
        // as an empty slot.
        return runCatching { Json.decodeFromString<LayoutSnapshot>(json) }.getOrNull()
    }

    fun clearSlot(context: Context, slot: CustomLayoutSlotName) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PREFIX + slot.name)
            .apply()
        _slotStateVersion.value += 1
    }

    /**
     * Reports key presence only, so a slot holding undecodable JSON still counts as occupied here
     * even though loadSlot returns null for it.
     */
    fun getSlotStates(context: Context): Map<CustomLayoutSlotName, Boolean> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return CustomLayoutSlotName.entries.associateWith { slot ->
            prefs.contains(KEY_PREFIX + slot.name)
        }
    }
}
