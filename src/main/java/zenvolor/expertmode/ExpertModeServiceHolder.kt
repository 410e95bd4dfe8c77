/*
 * Exposes an ExpertModeService built by AccountRuntimeHolder.gateBoundService from a gate. When
 * the current runtime's gatekeeper is that same gate, it registers the service to revalidate on
 * commercial-access changes and gives the runtime its close callback.
 */
package zenvolor.expertmode

import zenvolor.account.AccountRuntimeHolder

object ExpertModeServiceHolder {
    private val serviceOwner = AccountRuntimeHolder.gateBoundService { gate ->
        ExpertModeService(gate).also { service ->
            val runtime = AccountRuntimeHolder.current()
            if (runtime != null && runtime.gatekeeper === gate) {
                runtime.observeCommercialAccess(
                    service::onCommercialAccessChanged,
                    service::close,
                )
            }
        }
    }
    val service: ExpertModeService
        get() = serviceOwner.value
}
