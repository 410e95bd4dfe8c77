/*
 * Calls ZenvoLorApiClient over HTTP against a fresh AccountBackendStandIn in each test. A signup
 * then an email login give a session token, and entitlements read with that token gain plus only
 * after the test's grant. Failing calls are checked to return ApiResult.Failure carrying one
 * specific ApiFailure kind, and AccountConfiguration's constructor is shown refusing plain http to
 * a loopback IP. The file-level suppression lets the tests reach members not otherwise visible
 * from the test package.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.account

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.AccountBackendStandIn

class AccountApiStandInTest {
    // AccountConfiguration takes plain http only for localhost, which the stand-in answers on.
    private fun api(standIn: AccountBackendStandIn) =
        ZenvoLorApiClient(AccountConfiguration(standIn.baseUrl.replace("127.0.0.1", "localhost"), ""))

    @Test
    fun signupThenSignInIsUnpaidUntilTheTestGrantsPlus() = runBlocking {
        AccountBackendStandIn().use { standIn ->
            val api = api(standIn)
            val signup = (api.signup("ana@example.com", "pw-123456") as ApiResult.Success).value
            assertTrue(signup.isAuthenticated)
            assertFalse(signup.verificationRequired)
            // Each cast to ApiResult.Success fails the test with a ClassCastException if the call
            // returned a Failure instead.
            val token = (api.loginWithEmail("ana@example.com", "pw-123456") as ApiResult.Success).value.sessionToken!!
            val session = (api.getSession(token) as ApiResult.Success).value
            val userId = session.account!!.id
            assertTrue(isCanonicalAccountId(userId))

            val free = (api.getEntitlements(token) as ApiResult.Success).value
            assertTrue(free.isValidFor(userId))
            assertFalse(free.plus || free.live)

            standIn.grant("ana@example.com", plus = true)
            val plus = (api.getEntitlements(token) as ApiResult.Success).value
            assertTrue(plus.plus && plus.isValidFor(userId))
            // The signup address comes back as the only email, already verified and primary.
            assertEquals(listOf(RemoteEmail("ana@example.com", verified = true, primary = true)), (api.getEmailAddresses(token) as ApiResult.Success).value)
        }
    }

    @Test
    fun failuresMapToTheirKinds() = runBlocking {
        AccountBackendStandIn().use { standIn ->
            val api = api(standIn)
            api.signup("bo@example.com", "right-password")
            assertEquals(ApiFailure.InvalidCredentials, (api.loginWithEmail("bo@example.com", "wrong") as ApiResult.Failure).error)
            val token = (api.loginWithEmail("bo@example.com", "right-password") as ApiResult.Success).value.sessionToken!!
            api.logout(token)
            // After logout the same token still gets a Success from getSession, only
            // unauthenticated, while getEntitlements rejects it as Unauthorized.
            assertFalse((api.getSession(token) as ApiResult.Success).value.isAuthenticated)
            assertEquals(ApiFailure.Unauthorized, (api.getEntitlements(token) as ApiResult.Failure).error)
            // Nothing listens on port 1: a transport failure is Unavailable.
            assertEquals(ApiFailure.Unavailable, (ZenvoLorApiClient(AccountConfiguration("http://localhost:1", "")).getSession(token) as ApiResult.Failure).error)
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun plainHttpIsRefusedOutsideLocalhost() {
        AccountConfiguration("http://127.0.0.1:8080", "")
    }
}
