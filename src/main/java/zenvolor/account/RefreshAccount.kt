/*
 * Asks the given account service to refresh, suspending until the call returns.
 */
package zenvolor.account

suspend fun refreshAccount(service: AccountService) {
    service.refresh()
}
