/*
 * Launches MainActivity with both Bluetooth permissions denied and one bonded device set up in
 * Robolectric's Bluetooth shadows, then answers the activity's permission request by hand.
 * answerPermissionRequest taps CONTINUE, reads the request the activity made from its shadow,
 * checks it asked for connect and scan, and delivers the result straight to
 * onRequestPermissionsResult. For a grant, the application shadow is updated first so the app's
 * later permission checks pass. The tests then follow the dashboard either to the paired device or
 * to the app-details settings intent.
 */
package zenvolor.bt

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import zenvolor.LoopbackWifiProbes
import zenvolor.MainActivity
import zenvolor.requiredBluetoothPermissions

/**
 * The app's start without the Bluetooth permissions: the dashboard asks for them (CONTINUE); once
 * granted, discovery runs again and finds the paired adapter; a refusal offers the app's settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BluetoothPermissionDashboardTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun withoutPermissionsButWithAPairedAdapter() {
        // Denied in @Before, so the activity's first composition already sees both permissions
        // missing.
        shadowOf(app).denyPermissions(*requiredBluetoothPermissions())
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // The name set on this device's shadow is the text the grant test waits for on the
        // dashboard.
        val device = adapter.getRemoteDevice("00:1D:A5:68:98:8B")
        shadowOf(device).setName("OBDII")
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps CONTINUE, checks the permissions asked for and answers with [grant]. */
    private fun answerPermissionRequest(scenario: ActivityScenario<MainActivity>, grant: Boolean) {
        waitForText("Bluetooth permission required")
        compose.onNodeWithText("CONTINUE").performClick()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The expected list fixes the order: connect before scan.
            assertEquals(
                listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                request.requestedPermissions.toList(),
            )
            // The callback alone changes no permission state, so a grant is recorded on the shadow
            // before it; a refusal leaves the permissions denied.
            if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { result })
        }
    }

    @Test
    fun grantedPermissionsLetDiscoveryFindThePairedAdapter() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            answerPermissionRequest(scenario, grant = true)
            waitForText("OBDII")
            compose.onNodeWithText("CONNECT").assertExists()
        }
    }

    @Test
    fun refusedPermissionsOfferTheAppSettings() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            answerPermissionRequest(scenario, grant = false)
            waitForText("Bluetooth permission denied")
            compose.onNodeWithText("OPEN SETTINGS").performClick()
            assertEquals(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(app).nextStartedActivity.action,
            )
        }
    }
}
