package zenvolor.account

/**
 * Immutable Credential Manager request settings: the server client id, the request nonce, and whether the
 * request was started by an explicit button tap.
 */
data class GoogleCredentialRequestSpec(
    val serverClientId: String,
    val nonce: String,
    val explicitButton: Boolean,
)
