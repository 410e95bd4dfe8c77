/*
 * Enumerates the failure kinds that UdsChannelRejectedException carries.
 */
package zenvolor.ui.modules

internal enum class UdsChannelFailure {
    ADMISSION_REQUIRED,
    NON_ADAPTER_COMMAND,
    CONTEXT_MISMATCH
}
