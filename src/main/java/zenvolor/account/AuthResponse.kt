package zenvolor.account

import androidx.compose.runtime.Immutable

/**
 * The top-level fields of the auth response envelope.
 */
@Immutable
data class AuthResponse(
    val sessionToken: String?,
    val account: RemoteAccount?,
    val isAuthenticated: Boolean,
    val verificationRequired: Boolean,
)
