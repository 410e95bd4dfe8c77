package zenvolor

import android.content.Context
import java.nio.file.Files
import javax.crypto.KeyGenerator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.AccountBackendStandIn
import zenvolor.account.AccountConfiguration
import zenvolor.account.AccountRuntime
import zenvolor.account.AccountRuntimeHolder
import zenvolor.account.AccountState
import zenvolor.account.FileSessionStore
import zenvolor.account.SessionKeyProvider
import zenvolor.entitlement.ZenvoLorFeature

/** The app's account runtime on [backend], with a session store of the test's own. */
fun accountRuntimeOnStandIn(context: Context, backend: AccountBackendStandIn): AccountRuntime {
    AccountRuntimeHolder.reset()
    val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    return AccountRuntimeHolder.initialize(
        context,
        AccountConfiguration(backend.baseUrl.replace("127.0.0.1", "localhost"), ""),
        FileSessionStore(Files.createTempFile("session", ".bin"), object : SessionKeyProvider {
            override fun getOrCreate() = key
        }),
    )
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
