/*
 * Holds an immutable account record with id, email, display name, and flags for usable password
 * and verified email.
 */
package zenvolor.account

data class Account(
    val id: String,
    val email: String,
    val display: String,
    val hasUsablePassword: Boolean,
    val emailVerified: Boolean,
)
