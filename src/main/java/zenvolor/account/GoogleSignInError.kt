package zenvolor.account

/**
 * The closed taxonomy for a Google Sign-In failure, used in the diagnostic code.
 */
enum class GoogleSignInError {
    /** Unbucketed failure or an unrecognised Credential Manager outcome. */
    UNKNOWN,

    /** Cancellation of the credential picker. */
    PROVIDER_CANCELLED,

    /** Interrupted credential request. */
    PROVIDER_INTERRUPTED,

    /** The credential provider is not configured. */
    PROVIDER_CONFIGURATION,

    /** The credential request is unsupported. */
    PROVIDER_UNSUPPORTED,

    /** No eligible Google credential was returned. */
    NO_CREDENTIAL,

    /** A non-Google credential reached the parser. */
    UNSUPPORTED_CREDENTIAL,

    /** The Google credential data could not be read. */
    INVALID_CREDENTIAL,

    /**
     * The undocumented entries below come only from ApiFailure.googleError. Their names appear
     * verbatim in diagnostic codes and logged events, so renaming one changes both.
     */
    UNAUTHORIZED,

    VERIFICATION_DENIED,

    /** The response could not be read. */
    INVALID_RESPONSE,

    /**
     * This is a server login rejection, distinct from INVALID_CREDENTIAL, which is raised while
     * parsing.
     */
    INVALID_LOGIN,

    /** The email must be verified first. */
    EMAIL_VERIFICATION,

    ACCOUNT_LINK_REQUIRED,

    RATE_LIMITED,

    UNAVAILABLE,

    /** The flow was cancelled while awaiting. */
    COROUTINE_CANCELLED,
}
