@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.account

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AccountBackendStandIn
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.accountRuntimeOnStandIn
import zenvolor.db.AppDatabase
import zenvolor.entitlement.ZenvoLorTier
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn

/** Settings -> MANAGE ACCOUNT -> the account dialog on the app's account runtime, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AccountDialogAppTest {
    /**
     * Order 0 makes this rule the outer one: it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        AccountRuntimeHolder.reset()
        AppDatabase.getDb().close()
    }

    private fun openAccountDialog(): AccountRuntime {
        val runtime = accountRuntimeOnStandIn(context, standIn)
        AppDatabase.initForTest(context)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("settings-button").performClick()
        compose.onNodeWithText("MANAGE ACCOUNT").performScrollTo().performClick()
        return runtime
    }

    private fun fill(vararg values: String) {
        // Fields are filled by their position among the text-editable nodes, so the values must
        // follow the form's order: email, password, then confirmation on the sign-up form.
        val fields = compose.onAllNodes(hasSetTextAction())
        values.forEachIndexed { index, value -> fields[index].performScrollTo().performTextInput(value) }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test(timeout = 120_000)
    fun signUpShowsTheSignedInFreeAccountAndSignOutEndsIt() {
        val runtime = openAccountDialog()
        // This click switches to the sign-up form; afterwards more than one clickable node may
        // carry the same text, so the submit below takes the first match.
        compose.onNode(hasText("CREATE ACCOUNT") and hasClickAction()).performScrollTo().performClick()
        fill("new@example.com", "a-long-password-1", "a-long-password-1")
        compose.onAllNodes(hasText("CREATE ACCOUNT") and hasClickAction())[0].performScrollTo().performClick()

        // Sign-up completes asynchronously, so the test waits for the screen text before reading
        // the runtime's state directly.
        waitForText("Email verified")
        waitForText("Free")
        assertEquals("new@example.com", (runtime.service.state.value as AccountState.SignedIn).account.email)
        assertEquals(ZenvoLorTier.FREE, runtime.gatekeeper.currentTier)

        compose.onNode(hasText("SIGN OUT") and hasClickAction()).performScrollTo().performClick()
        waitForText("Signed out — Free")
        assertTrue(runtime.service.state.value is AccountState.SignedOut)
    }

    @Test(timeout = 120_000)
    fun wrongPasswordIsRefusedThenTheRightOneSignsIn() {
        val runtime = openAccountDialog()
        // The account is made and signed out through the service, so only the sign-in path goes
        // through the UI.
        runBlocking {
            runtime.service.signup("old@example.com", "a-long-password-1")
            runtime.service.logout()
        }
        fill("old@example.com", "not-the-password")
        compose.onNode(hasText("SIGN IN") and hasClickAction()).performScrollTo().performClick()
        waitForText("The email or password was not accepted.")

        // Index 1 is the password field; replacing the text, rather than appending, removes the
        // refused password first.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("a-long-password-1")
        compose.onNode(hasText("SIGN IN") and hasClickAction()).performScrollTo().performClick()
        waitForText("Email verified")
        assertEquals("old@example.com", (runtime.service.state.value as AccountState.SignedIn).account.email)
    }

    companion object {
        private lateinit var standIn: AccountBackendStandIn

        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { standIn = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(standIn)
    }
}
