/*
 * Works out which Bluetooth runtime permissions apply on the running Android version, checks them
 * and the radio state, and maps the results to dashboard states. hasRequiredBluetoothPermissions
 * feeds bluetoothPermissionStatus and also gates adapter discovery in
 * AndroidBluetoothAdapterDiscovery. pairedAdapterDashboardState and the two permission states all
 * copy disconnectedDashboardState and replace only the adapter and diagnostic text fields.
 */
package zenvolor

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import zenvolor.ui.state.DashboardState

/**
 * Android 12 (S) and later use the Nearby devices permissions, and earlier versions need fine
 * location instead; for example sdkInt 30 yields only ACCESS_FINE_LOCATION, while 31 yields
 * CONNECT and SCAN.
 */
fun requiredBluetoothPermissionsForSdk(sdkInt: Int): List<String> =
    if (sdkInt >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Array form for the running device, which is what permission-request APIs take.
 */
fun requiredBluetoothPermissions(): Array<String> =
    requiredBluetoothPermissionsForSdk(Build.VERSION.SDK_INT).toTypedArray()

/**
 * Only GRANTED or REQUIRED come out of this function; DENIED is never produced here.
 */
fun bluetoothPermissionStatus(context: Context): BluetoothPermissionStatus =
    if (hasRequiredBluetoothPermissions(context)) {
        BluetoothPermissionStatus.GRANTED
    } else {
        BluetoothPermissionStatus.REQUIRED
    }

/**
 * Every listed permission must be granted, so on Android 12 and later holding CONNECT without SCAN
 * still gives false.
 */
fun hasRequiredBluetoothPermissions(context: Context): Boolean =
    requiredBluetoothPermissions().all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

/** Reports whether the phone's Bluetooth radio is on. Returns `false` when the adapter can't be reached
 *  or the lookup throws. */
fun isBluetoothEnabled(context: Context): Boolean =
    try {
        // Comparing with true turns a missing manager or adapter (null) into false.
        context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
    } catch (_: Throwable) {
        false
    }

/** Whether the Quick Setup offer to turn Bluetooth on should be shown: only when the dialog is open,
 *  the Bluetooth permission is granted and Bluetooth is off. */
fun shouldPromptToEnableBluetooth(
    quickSetupOpen: Boolean,
    permissionStatus: BluetoothPermissionStatus,
    bluetoothEnabled: Boolean
): Boolean =
    quickSetupOpen &&
        permissionStatus == BluetoothPermissionStatus.GRANTED &&
        !bluetoothEnabled

/** Whether the app can post notifications. Always true below Android 13 (the runtime permission doesn't exist). */
fun hasNotificationPermission(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * Only the first entry is shown; when the list comes from pairedAdapters, that is the first by
 * lowercased name.
 */
fun pairedAdapterDashboardState(adapters: List<PairedBluetoothAdapter>): DashboardState =
    if (adapters.isEmpty()) {
        disconnectedDashboardState.copy(
            adapterName = "No paired Bluetooth devices.",
            adapterSummary = "Pair your dongle in Android Bluetooth Settings, then come back.",
            adapterActionLabel = "OPEN BLUETOOTH SETTINGS",
            diagnosticTitle = "Adapter discovery waiting",
            diagnosticSummary = "No paired Bluetooth device was found."
        )
    } else {
        val adapter = adapters.first()
        // The newline puts the address and the next-step note on separate lines of the summary.
        disconnectedDashboardState.copy(
            adapterName = adapter.name,
            adapterSummary = "${adapter.address}\nConnection test is next.",
            adapterActionLabel = "REFRESH",
            diagnosticTitle = "Adapter discovery ready",
            diagnosticSummary = "ZenvoLor has not opened an ELM327 socket yet."
        )
    }

/**
 * Fixed state built once for a permission not yet granted, explaining why Nearby devices access is
 * needed.
 */
val bluetoothPermissionRequiredDashboardState = disconnectedDashboardState.copy(
    adapterName = "Bluetooth permission required",
    adapterSummary = "ZenvoLor uses Nearby devices to reach your OBD-II adapter. On older Android versions, Bluetooth scanning may be grouped with Location. Contacts and the internet are not accessed.",
    adapterActionLabel = "CONTINUE",
    diagnosticTitle = "Adapter discovery paused",
    diagnosticSummary = "Grant Bluetooth permission to list paired adapters."
)

/**
 * State for a refused permission, whose action label sends the user to system settings.
 */
val bluetoothPermissionDeniedDashboardState = disconnectedDashboardState.copy(
    adapterName = "Bluetooth permission denied",
    adapterSummary = "The app can't reach the dongle without Nearby devices permission.",
    adapterActionLabel = "OPEN SETTINGS",
    diagnosticTitle = "Adapter discovery blocked",
    diagnosticSummary = "Allow Nearby devices permission, then return to ZenvoLor."
)
