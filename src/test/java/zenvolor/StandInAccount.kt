package zenvolor

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.AccountBackendStandIn
import standin.AndroidKeyStoreStandIn
import zenvolor.account.AccountRuntime
import zenvolor.account.AccountRuntimeHolder
import zenvolor.account.AccountState
import zenvolor.entitlement.ZenvoLorFeature

/**
 * Starts the account stand-in and points the app at it from its start: call from the test class's
 * @BeforeClass, which runs before the application is made. zenvolor.backendBaseUrl is the backend
 * origin AccountConfiguration reads; the host has no AndroidKeyStore, so the Keystore stand-in takes
 * its place for the app's own session store. [stopAccountStandIn] undoes both.
 */
fun startAccountStandIn(): AccountBackendStandIn {
    val backend = AccountBackendStandIn()
    System.setProperty("zenvolor.backendBaseUrl", backend.baseUrl.replace("127.0.0.1", "localhost"))
    AndroidKeyStoreStandIn.install()
    // An earlier class's runtime would outlive its application: the next start makes its own.
    AccountRuntimeHolder.reset()
    return backend
}

fun stopAccountStandIn(backend: AccountBackendStandIn) {
    AccountRuntimeHolder.reset()
    System.clearProperty("zenvolor.backendBaseUrl")
    AndroidKeyStoreStandIn.uninstall()
    backend.close()
}

/** The account runtime the app made at its start, on [backend] (see [startAccountStandIn]). */
fun accountRuntimeOnStandIn(context: Context, backend: AccountBackendStandIn): AccountRuntime {
    val runtime = checkNotNull(AccountRuntimeHolder.current()) { "the application made no account runtime" }
    check(runtime.configuration.backendBaseUrl == backend.baseUrl.replace("127.0.0.1", "localhost")) {
        "the app's start was not pointed at this stand-in (startAccountStandIn in @BeforeClass)"
    }
    return runtime
}

/** The app's account runtime, signed up on [backend] as [email]: FREE until the test grants more. */
fun signUpOnStandIn(context: Context, backend: AccountBackendStandIn, email: String): AccountRuntime {
    val runtime = accountRuntimeOnStandIn(context, backend)
    runBlocking {
        withTimeout(10_000) { runtime.service.state.first { it !is AccountState.Restoring } }
        runtime.service.signup(email, "a-long-password-1")
    }
    return runtime
}

/** The test's own grant; refreshed until the gate allows [feature] (a refresh during a restore is skipped). */
fun AccountRuntime.grantOnStandIn(backend: AccountBackendStandIn, email: String, feature: ZenvoLorFeature, live: Boolean = false) {
    backend.grant(email, plus = true, live = live)
    runBlocking {
        withTimeout(20_000) {
            while (!gatekeeper.isAllowed(feature)) {
                service.refresh()
                delay(50)
            }
        }
    }
}
