package zenvolor.bt

/**
 * Which party currently drives the physical transport.
 */
enum class DiagnosticOwnership {
    /** Normal repository-owned polling transport. This is the only state that may enter a borrow. */
    NORMAL_POLLING,

    /** Foreground diagnostic work temporarily owns the physical transport. */
    EXCLUSIVE_DIAGNOSTIC,

    /** Ownership by an external provider. */
    EXTERNAL_PROVIDER,
    ;

    companion object {
        /**
         * Throws unless [current] is [NORMAL_POLLING], the only state from which
         * [EXCLUSIVE_DIAGNOSTIC] may be acquired. The check grants no exclusivity by itself.
         */
        fun requireAcquiredFromNormalPolling(current: DiagnosticOwnership) {
            // Throws IllegalStateException otherwise. Callers must already be serialized, because
            // two concurrent callers could both pass this check.
            check(current == NORMAL_POLLING) {
                "Illegal DiagnosticOwnership transition: cannot acquire EXCLUSIVE_DIAGNOSTIC while ownership is $current. " +
                    "EXCLUSIVE_DIAGNOSTIC may only be entered from NORMAL_POLLING via the single serialized borrow path " +
                    "(ConnectionStateRepository.withPollingPaused, itself serialized by transportLendMutex). " +
                    "This is not an authorization gate on its own — a future EXTERNAL_PROVIDER caller (Task 12) must take " +
                    "that same serialized borrow path rather than assigning ownership state directly; setting this enum " +
                    "does not itself grant any exclusivity."
            }
        }
    }
}
