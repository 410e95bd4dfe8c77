/*
 * Turns VIN text and lookup outcomes into a single observable view state for autofill. Edits to
 * the VIN go through onVinChanged, lookups through the suspending attemptAutofill, and discard
 * clears the current result. All three share a request counter and the last normalized VIN. A
 * lookup's results are applied only if neither has changed since that lookup started, so stale
 * responses never overwrite newer input.
 */
package zenvolor.ui.vin

import com.welrivex.dashobd.obd.VinParser
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillStatus
import com.welrivex.dashobd.vin.VinLookupOutcome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Presentation logic for VIN autofill.
 */
class VinAutofillPresenter(
    private val lookup: suspend (vin: String?, hintModelYear: Int?) -> VinLookupOutcome,
    private val lookupUpdates: ((vin: String?, hintModelYear: Int?) -> Flow<VinLookupOutcome>)?,
) {
    private val _state = MutableStateFlow(VinAutofillViewState())
    val state: StateFlow<VinAutofillViewState> = _state.asStateFlow()

    /**
     * Bumped by every edit, attempt and discard; a lookup captures its value and drops results
     * once it differs, e.g. attempt takes 5, an edit makes it 6, the late outcome is ignored.
     */
    private var requestToken = 0L
    private var currentVin: String = ""

    constructor(lookup: suspend (vin: String?, hintModelYear: Int?) -> VinLookupOutcome) :
        this(lookup, null)

    fun onVinChanged(vin: String) {
        // Trimming and uppercasing here matches attemptAutofill, so the VIN comparison on results
        // is not thrown off by case or spacing.
        currentVin = vin.trim().uppercase()
        requestToken++
        if (!VinParser.isValid(currentVin)) {
            _state.value = VinAutofillViewState(uiState = VinAutofillUiState.Idle)
            return
        }
        _state.value = VinAutofillViewState(uiState = VinAutofillUiState.Ready)
    }

    suspend fun attemptAutofill(
        vin: String,
        modelYear: Int?,
        bypass: Boolean = false,
    ) {
        val normalized = vin.trim().uppercase()
        currentVin = normalized
        val token = ++requestToken
        // Copying keeps the previous patch and fromCache visible while loading; only the error is
        // cleared.
        _state.value = _state.value.copy(
            uiState = VinAutofillUiState.Loading,
            errorText = null,
        )
        val updates = lookupUpdates?.invoke(normalized, modelYear)
        if (updates != null) {
            // Collection runs until the flow completes; stale emissions are skipped, not
            // cancelled, so this call stays suspended for the whole stream.
            updates.collect { outcome ->
                if (token == requestToken && normalized == currentVin) {
                    _state.value = outcome.toViewState()
                }
            }
            return
        }
        // Single-shot fallback, used only when no update stream was supplied.
        val outcome = lookup(normalized, modelYear)
        if (token != requestToken || normalized != currentVin) return
        _state.value = outcome.toViewState()
    }

    private fun VinLookupOutcome.toViewState(): VinAutofillViewState =
        when (this) {
            is VinLookupOutcome.Decoded -> {
                // Any status other than Success or Partial is shown as Failed, even though the
                // lookup decoded.
                val ui = when (patch.status) {
                    VehicleAutofillStatus.Success -> VinAutofillUiState.Success
                    VehicleAutofillStatus.Partial -> VinAutofillUiState.PartialSuccess
                    else -> VinAutofillUiState.Failed
                }
                VinAutofillViewState(uiState = ui, patch = patch, fromCache = fromCache)
            }
            is VinLookupOutcome.Offline -> VinAutofillViewState(uiState = VinAutofillUiState.Offline)
            is VinLookupOutcome.Failed -> VinAutofillViewState(
                uiState = VinAutofillUiState.Failed,
                errorText = rawErrorText,
            )
        }

    fun discard() {
        // Invalidates any lookup still running, so its result cannot replace this Ready state.
        requestToken++
        _state.value = VinAutofillViewState(uiState = VinAutofillUiState.Ready)
    }
}
