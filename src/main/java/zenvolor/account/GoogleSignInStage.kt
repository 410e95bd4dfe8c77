package zenvolor.account

/**
 * The stage of the Google Sign-In flow, for the diagnostic code.
 */
enum class GoogleSignInStage {
    /**
     * Names appear verbatim in diagnostic codes, and a trace starts at CHALLENGE.
     */
    CHALLENGE,
    CREDENTIAL,
    PARSING,
    COMPLETE,
    STORE,
    REFRESH,
}
