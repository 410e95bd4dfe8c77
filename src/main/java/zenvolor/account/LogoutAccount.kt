/*
 * Forwards a logout to the given account service, suspending until it returns.
 */
package zenvolor.account

suspend fun logoutAccount(service: AccountService) {
    service.logout()
}
