package zenvolor.account

import zenvolor.entitlement.AccountBackedFeatureGatekeeper
import zenvolor.entitlement.AndroidMonotonicClock
import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.EffectiveAccess
import zenvolor.entitlement.MonotonicClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One process's account wiring: the service, the gatekeeper that judges commercial access from the
 * service's committed state, and the foreground Google credential provider (null when Google
 * sign-in is not configured). Its commercial access ends when the runtime is closed.
 */
class AccountRuntime internal constructor(
    val configuration: AccountConfiguration,
    val service: AccountService,
    val foregroundGoogleCredentialService: ForegroundGoogleCredentialService?,
    clock: MonotonicClock = AndroidMonotonicClock,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val gatekeeper: CommercialAccessSource = AccountBackedFeatureGatekeeper(service.state, clock, scope)

    /** Calls [onChanged] with every access snapshot, and [onEnded] once the observation ends. */
    fun observeCommercialAccess(onChanged: (EffectiveAccess) -> Unit, onEnded: () -> Unit): Job =
        scope.launch {
            try {
                gatekeeper.access.collect { onChanged(it) }
            } finally {
                onEnded()
            }
        }

    /** Restores the stored session in the background. */
    fun restore(): Job = scope.launch { service.restore() }

    internal fun close() = scope.cancel()
}
