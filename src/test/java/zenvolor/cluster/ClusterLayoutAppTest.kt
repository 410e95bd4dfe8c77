/*
 * Drives the layout save/load screen of MainActivity against an account backend started once for
 * the class. It signs up a FREE account and checks that copying shows the tier message and that
 * applying pasted JSON fails. It then grants JSON_IMPORT_EXPORT on the backend and checks that the
 * same JSON applies and is saved in ClusterConfigStore. The suppression at the top lets the code
 * refer to members that are not otherwise visible here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package zenvolor.cluster

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AccountBackendStandIn
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.account.AccountRuntimeHolder
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.grantOnStandIn
import zenvolor.signUpOnStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvolor.startAccountStandIn
import zenvolor.stopAccountStandIn

/**
 * Settings -> CLUSTER SETTINGS -> SAVE / LOAD LAYOUT: COPY and APPLY pasted JSON refused while the account
 * is FREE, APPLY stored in ClusterConfigStore once the test's own grant gives PLUS.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ClusterLayoutAppTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * The shared AccountRuntimeHolder is reset after each test, so a signed-in runtime does not
     * carry into the next one.
     */
    @After
    fun tearDown() = AccountRuntimeHolder.reset()

    /**
     * Waits up to 10 seconds for a node whose text equals the given text; hasText matches whole
     * text by default.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test(timeout = 120_000)
    fun pastedLayoutIsRefusedForFreeAndAppliedWithPlus() {
        // The runtime is kept so that a feature can be granted later to this same account.
        val runtime = signUpOnStandIn(context, standIn, "cluster@example.com")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithTag("settings-button").performClick()
        compose.onNodeWithText("CLUSTER SETTINGS").performScrollTo().performClick()
        compose.onNodeWithText("SAVE / LOAD LAYOUT").performScrollTo().performClick()
        // COPY says what the gate says (the same words stand under Settings' expert mode, hence the sibling).
        compose.onNodeWithText("COPY JSON TO CLIPBOARD").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Requires ZenvoLor Plus") and hasAnySibling(hasText("APPLY"))).fetchSemanticsNodes().isNotEmpty()
        }
        val json = """{"slots":["rpm","speed"]}"""
        // onNode fails unless exactly one node accepts text input, so this must hit the JSON
        // field.
        compose.onNode(hasSetTextAction()).performTextInput(json)
        compose.onNodeWithText("APPLY").performSemanticsAction(SemanticsActions.OnClick)
        // While the account is FREE, APPLY ends in the failure message.
        waitForText("Apply failed.")

        // No relaunch follows the grant: the screen already open must see the new tier for the
        // next APPLY to succeed.
        runtime.grantOnStandIn(standIn, "cluster@example.com", ZenvoLorFeature.JSON_IMPORT_EXPORT)
        compose.onNodeWithText("APPLY").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Applied.")
        // A store on the app's files folder reads back exactly what APPLY saved.
        assertEquals(json, ClusterConfigStore(context.filesDir).load())
    }

    companion object {
        private lateinit var standIn: AccountBackendStandIn

        /**
         * Runs once before all tests; the backend is shared by the class and stopped after the
         * last test.
         */
        @BeforeClass @JvmStatic
        fun pointTheAppAtTheAccountStandIn() { standIn = startAccountStandIn() }

        @AfterClass @JvmStatic
        fun stopTheAccountStandIn() = stopAccountStandIn(standIn)
    }
}
