/*
 * Builds an AccountService by hand instead of using the app's runtime: a file-backed session store
 * under one fixed AES key and a clock read from System.nanoTime. Signup, logout and email login
 * leave it SignedIn, and an AccountRuntime wrapped around that service still reports the FREE tier
 * and denies SAVABLE_PROFILES, since nothing was granted.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.account

import java.nio.file.Files
import javax.crypto.KeyGenerator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import standin.AccountBackendStandIn
import zenvolor.entitlement.MonotonicClock
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.ZenvoLorTier

class AccountServiceStandInTest {
    private val clock = object : MonotonicClock {
        // Dividing nanoTime by one million gives milliseconds that do not go backwards, as a
        // monotonic clock needs.
        override fun elapsedRealtimeMillis(): Long = System.nanoTime() / 1_000_000
    }
    /**
     * One 256-bit key per test instance, returned on every getOrCreate, so the store reads back
     * what it wrote.
     */
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    @Test(timeout = 120_000)
    fun signInThroughTheServiceStaysFree() = runBlocking {
        AccountBackendStandIn().use { standIn ->
            val configuration = AccountConfiguration(standIn.baseUrl.replace("127.0.0.1", "localhost"), "")
            val store = FileSessionStore(Files.createTempFile("session", ".bin"), object : SessionKeyProvider {
                override fun getOrCreate() = key
            })
            val service = AccountService(ZenvoLorApiClient(configuration), store, clock = clock)
            service.signup("cy@example.com", "a-long-password-1")
            service.logout()
            service.loginWithEmail("cy@example.com", "a-long-password-1")
            val signedIn = service.state.value as AccountState.SignedIn
            assertEquals("cy@example.com", signedIn.account.email)
            val runtime = AccountRuntime(configuration, service, null, clock)
            assertEquals(ZenvoLorTier.FREE, runtime.gatekeeper.currentTier)
            assertFalse(runtime.gatekeeper.isAllowed(ZenvoLorFeature.SAVABLE_PROFILES))
            runtime.close()
        }
    }
}
