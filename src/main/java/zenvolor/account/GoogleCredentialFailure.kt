package zenvolor.account

/** Failure whose message carries only the sign-in stage and error code. */
class GoogleCredentialFailure(
    val stage: GoogleSignInStage,
    val error: GoogleSignInError
) : Exception("Google credential operation failed: G-${stage.name}-${error.name}")
