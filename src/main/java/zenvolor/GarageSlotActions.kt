/*
 * Turns each garage slot tap into its garage step, from the values a forwarder captured plus the
 * tap's own arguments. Selecting a slot runs at once. Every other action calls its step inside a
 * coroutine launched on the given scope. In GarageRoute that scope is a child of the step job, so
 * the reload waits for it. The message state arrives as MutableState<*> and is cast to
 * MutableState<String>. That cast is unchecked because of erasure, so callers must pass the String
 * message state.
 */
@file:Suppress("UNCHECKED_CAST")

package zenvolor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageSlotLifecycleHost

// The garage slot actions the forwarders (SwitchGarageSlot, RenameGarageSlot, DuplicateGarageSlot,
// SaveConfigToGarageSlot, SaveAndActivateGarageSlot, RemoveGarageSlot) call: each runs
// its garage step with the values captured when the garage was drawn.

/** Switches to a slot without saving the current one. */
internal fun onGarageSlotSelected(
    host: GarageSlotLifecycleHost,
    gatekeeper: FeatureGatekeeper,
    retryMessage: String,
    plusMessage: String,
    actionMessage: MutableState<*>,
    slot: Int,
) {
    // activate returns false when the switch is not applied. The message is then the Plus one if
    // SAVABLE_PROFILES is not allowed, and the retry one otherwise.
    if (!host.activate(slot)) garageNotApplied(gatekeeper, retryMessage, plusMessage, actionMessage as MutableState<String>)
}

internal fun onRenameGarageSlot(
    scope: CoroutineScope,
    host: GarageSlotLifecycleHost,
    admission: CommercialAdmission?,
    gatekeeper: FeatureGatekeeper,
    retryMessage: String,
    plusMessage: String,
    actionMessage: MutableState<*>,
    slot: Int,
    name: String,
) {
    scope.launch {
        // The slot comes before the name here, and the admission comes after them.
        renameGarageSlot(host, slot, name, admission, gatekeeper, retryMessage, plusMessage, actionMessage as MutableState<String>)
    }
}

internal fun onDuplicateGarageSlot(
    scope: CoroutineScope,
    host: GarageSlotLifecycleHost,
    admission: CommercialAdmission?,
    gatekeeper: FeatureGatekeeper,
    retryMessage: String,
    plusMessage: String,
    actionMessage: MutableState<*>,
    from: Int,
    to: Int,
) {
    scope.launch {
        // The source slot precedes the target, matching the order DuplicateGarageSlot passes them
        // in.
        duplicateGarageSlot(host, from, to, admission, gatekeeper, retryMessage, plusMessage, actionMessage as MutableState<String>)
    }
}

/** Saves the current configuration into a slot. */
internal fun onSaveConfigToGarageSlot(
    scope: CoroutineScope,
    policy: GarageCommercialPolicy,
    admission: CommercialAdmission?,
    host: GarageSlotLifecycleHost,
    gatekeeper: FeatureGatekeeper,
    retryMessage: String,
    plusMessage: String,
    actionMessage: MutableState<*>,
    slot: Int,
) {
    scope.launch {
        // The slot is the first argument of the save step, ahead of the policy.
        saveGarageConfigStep(slot, policy, admission, host, gatekeeper, retryMessage, plusMessage, actionMessage as MutableState<String>)
    }
}

/** Saves the slot being left, then activates the target. */
internal fun onSaveAndActivateGarageSlot(
    scope: CoroutineScope,
    policy: GarageCommercialPolicy,
    admission: CommercialAdmission?,
    host: GarageSlotLifecycleHost,
    gatekeeper: FeatureGatekeeper,
    retryMessage: String,
    plusMessage: String,
    actionMessage: MutableState<*>,
    target: Int,
    saveFirst: Int?,
) {
    // With no slot to save first nothing is launched. For example, target 2 with saveFirst null
    // neither saves nor activates.
    val current = saveFirst ?: return
    scope.launch {
        // The slot being left is passed first and the target after the host.
        activateGarageSlot(current, policy, admission, host, target, gatekeeper, retryMessage, plusMessage, actionMessage as MutableState<String>)
    }
}

internal fun onRemoveGarageSlot(
    scope: CoroutineScope,
    host: GarageSlotLifecycleHost,
    admission: CommercialAdmission?,
    gatekeeper: FeatureGatekeeper,
    retryMessage: String,
    plusMessage: String,
    actionMessage: MutableState<*>,
    slot: Int,
) {
    scope.launch {
        // The deletion runs in the launched coroutine, so a failure message appears only after it
        // returns.
        deleteGarageSlot(host, slot, admission, gatekeeper, retryMessage, plusMessage, actionMessage as MutableState<String>)
    }
}
