/*
 * Delegates to logoutAccount, so it makes the same single service logout call.
 */
package zenvolor.account

suspend fun logoutAccountAgain(service: AccountService) = logoutAccount(service)
