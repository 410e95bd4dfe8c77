package zenvolor.ui.vin

/** UI states for VIN autofill. */
enum class VinAutofillUiState {
    /**
     * Idle means the VIN is invalid; Ready means valid but not yet looked up.
     */
    Idle,
    Ready,
    Loading,
    Success,
    PartialSuccess,
    Failed,
    Offline,
    NeedsUserConfirmation,
}
