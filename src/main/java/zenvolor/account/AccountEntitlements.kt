/*
 * Holds one user's plan flags, product names, and evaluation time.
 */
package zenvolor.account

import java.time.Instant

data class AccountEntitlements(
    val userId: String,
    val plus: Boolean,
    val live: Boolean,
    val products: Set<String>,
    val evaluatedAt: Instant,
)
