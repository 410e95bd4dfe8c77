/*
 * Delegates to refreshAccount, so it makes the same single service refresh call.
 */
package zenvolor.account

suspend fun refreshAccountAgain(service: AccountService) = refreshAccount(service)
