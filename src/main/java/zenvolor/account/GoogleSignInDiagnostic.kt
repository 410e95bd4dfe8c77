package zenvolor.account

/**
 * The diagnostic for a Google Sign-In failure. [display] shows the stage/outcome code, the optional HTTP status
 * and the Ref that correlates this attempt with its logged events.
 */
data class GoogleSignInDiagnostic(
    val stage: GoogleSignInStage,
    val error: GoogleSignInError,
    val reference: String,
    val httpStatus: Int?,
) {
    /**
     * For example, stage PARSING with INVALID_CREDENTIAL gives G-PARSING-INVALID_CREDENTIAL.
     */
    val code: String get() = "G-${stage.name}-${error.name}"

    val display: String
        get() {
            // Empty when there is no status, so no HTTP part is shown.
            val http = httpStatus?.let { " | HTTP $it" }.orEmpty()
            return "Code: $code$http | Ref: $reference"
        }
}
