/*
 * Carries why a module clear did not succeed; each variant except NoActiveSession holds text
 * detail or leftover codes.
 */
package zenvolor.diagnostic

/** Reasons a module clear can fail. */
sealed interface ModuleClearFailureReason {
    data class PreClearSnapshotFailed(val detail: String) : ModuleClearFailureReason

    data class ClearNotPerformed(val detail: String) : ModuleClearFailureReason

    data class OutcomeUnknown(val detail: String) : ModuleClearFailureReason

    /**
     * Codes the clear result still listed afterwards.
     */
    data class NotCleared(val remainingCodes: List<String>) : ModuleClearFailureReason

    data object NoActiveSession : ModuleClearFailureReason
}
