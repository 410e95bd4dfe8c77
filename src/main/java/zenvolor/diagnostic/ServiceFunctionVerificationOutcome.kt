package zenvolor.diagnostic

/**
 * Separate from the execution outcome; StillUnknown means no supporting signal was seen, not that
 * the command failed.
 */
sealed interface ServiceFunctionVerificationOutcome {
    /** A side-effect free OBD Mode 01 / CAN-decoded observation supports the claim. */
    data object Verified : ServiceFunctionVerificationOutcome

    /** The adapter/protocol path is connected, but no supporting live signal was observed. */
    data object StillUnknown : ServiceFunctionVerificationOutcome

    /** The exact command class is not verified by post-action live telemetry. */
    data object NotRequired : ServiceFunctionVerificationOutcome
}
