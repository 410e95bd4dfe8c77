package zenvolor.account

/** Google sign-in challenge with its nonce and expiry. */
data class GoogleChallenge(
    val challengeId: String,
    val nonce: String,
    val expiresAt: String
)
