package zenvolor.account

import android.content.Context
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.entitlement.ZenvoLorTier

/**
 * Process-wide account runtime. Until [initialize] runs, callers get a FREE gatekeeper.
 * [configuration] is the setting that points the app at a backend (the build's one by default).
 */
object AccountRuntimeHolder {
    private val free: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE)

    @Volatile
    private var runtime: AccountRuntime? = null

    @Synchronized
    fun initialize(
        context: Context,
        configuration: AccountConfiguration = AccountConfiguration.fromBuildConfig(),
        sessionStore: SessionStore = AndroidKeyStoreSessionStore(context.applicationContext),
    ): AccountRuntime {
        runtime?.let { return it }
        val google = if (configuration.googleConfigured) ForegroundGoogleCredentialService(configuration) else null
        val service = AccountService(ZenvoLorApiClient(configuration), sessionStore, google)
        return AccountRuntime(configuration, service, google).also {
            runtime = it
            it.restore()
        }
    }

    fun current(): AccountRuntime? = runtime

    fun gatekeeperOrFree(): FeatureGatekeeper = runtime?.gatekeeper ?: free

    /** A service built for the current gatekeeper, rebuilt when the gatekeeper changes. */
    fun <T> gateBoundService(factory: (FeatureGatekeeper) -> T): GateBoundService<T> = GateBoundService(factory)

    /** Ends the current runtime (its commercial access ends); the next [initialize] builds a new one. */
    @Synchronized
    internal fun reset() {
        runtime?.close()
        runtime = null
    }

    class GateBoundService<T> internal constructor(private val factory: (FeatureGatekeeper) -> T) {
        private var gate: FeatureGatekeeper? = null
        private var service: T? = null

        @Suppress("UNCHECKED_CAST")
        val value: T
            @Synchronized get() {
                val current = gatekeeperOrFree()
                if (gate !== current) {
                    service = factory(current)
                    gate = current
                }
                return service as T
            }
    }
}
