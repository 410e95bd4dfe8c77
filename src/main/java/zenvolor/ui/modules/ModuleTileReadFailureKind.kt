/*
 * Categories for why a module tile read failed, stored in ModuleTileReadFailure.kind.
 */
package zenvolor.ui.modules

internal enum class ModuleTileReadFailureKind {
    ECU_NEGATIVE,
    NO_RESPONSE,
    TIMED_OUT,
    ADAPTER_REJECTED,
    MALFORMED_RESPONSE,
    UNEXPECTED_RESPONSE,
    TRANSPORT_FAILURE,
    SETUP_FAILURE,
    NOT_ATTEMPTED_AFTER_FAILURE,
}
