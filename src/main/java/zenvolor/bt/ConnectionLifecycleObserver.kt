/*
 * Watches USB attach and detach, Bluetooth adapter state, bond changes and WiFi network
 * availability. Every event it handles refreshes the inventory. When an event matches the
 * transport and identifier of the controller's current lifecycle receipt, it also requests a
 * peripheral loss. The broadcast receiver and the WiFi network callback are registered together by
 * start and released by close, both under one lock. Callbacks that arrive while the volatile
 * started flag is false are ignored. Each matching loss is launched on the supplied coroutine
 * scope with a ProbeResult failure describing the cause.
 */
package zenvolor.bt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.welrivex.dashobd.connection.TransportType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ObdSessionApi::class)
class ConnectionLifecycleObserver(
    context: Context,
    private val controller: ConnectionController,
    private val scope: CoroutineScope,
    private val onInventoryChanged: () -> Unit,
) : AutoCloseable {
    /**
     * The application context is kept so that registering and unregistering the receiver use the
     * same long-lived context rather than whatever context the caller passed.
     */
    private val context = context.applicationContext
    /**
     * Construction fails at once when the service is absent, because start registers the WiFi
     * callback with it unconditionally.
     */
    private val connectivityManager = this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: throw IllegalStateException("ConnectivityManager is required for connection lifecycle protection")
    /**
     * Guards start, close and the two registration flags; the event callbacks do not take this
     * lock and read only the volatile started flag.
     */
    private val lifecycleLock = Any()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A broadcast can still be delivered after close has cleared started but before
            // unregistration finishes, so it is dropped here, as is a null intent.
            if (!started || intent == null) return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> onInventoryChanged()

                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // In each branch the loss check runs before the inventory callback.
                    handleUsbDetach(intent)
                    onInventoryChanged()
                }

                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    handleBluetoothState(intent)
                    onInventoryChanged()
                }

                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    handleBondState(intent)
                    onInventoryChanged()
                }
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (started) onInventoryChanged()
        }

        override fun onLost(network: Network) {
            if (!started) return
            val receipt = controller.lifecycleConnectionReceipt()
            val activeSession = receipt?.activeSession
            val wifiNetwork = if (receipt != null && activeSession != null) {
                activeSession.selectedWifiNetwork
            } else {
                null
            }
            // A loss fires only for a WIFI receipt whose active session selected exactly this
            // network; losing any other WiFi network, or having no receipt or session, only
            // refreshes the inventory.
            if (receipt?.key?.transportType == TransportType.WIFI && wifiNetwork == network) {
                dispatchLoss(receipt, ProbeResult.failure(
                    ProbeStage.SOCKET,
                    "The WiFi adapter network was disconnected.",
                    "selected WiFi network lost",
                    recommendedAction = ProbeRecommendedAction.CHECK_WIFI,
                ))
            }
            onInventoryChanged()
        }
    }

    private var receiverRegistered = false
    private var networkCallbackRegistered = false
    @Volatile private var started = false

    fun start() {
        synchronized(lifecycleLock) {
            // A repeated start while running is a no-op.
            if (started) return
            try {
                // The flags stay true for any registration whose earlier release failed, so start
                // does not register that one a second time.
                if (!receiverRegistered) {
                    val filter = IntentFilter().apply {
                        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                        addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                        addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    }
                    // From API 33 the flags overload is used and the receiver is marked exported.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
                    } else {
                        @Suppress("DEPRECATION") context.registerReceiver(receiver, filter)
                    }
                    receiverRegistered = true
                }
                if (!networkCallbackRegistered) {
                    // The request is limited to WiFi transport, so onAvailable and onLost see only
                    // WiFi networks.
                    connectivityManager.registerNetworkCallback(
                        NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                        networkCallback,
                    )
                    networkCallbackRegistered = true
                }
                // started is set last, so callbacks that fire during registration are ignored
                // until both registrations have succeeded.
                started = true
            } catch (cause: Throwable) {
                started = false
                // Any failure undoes what was registered; a cleanup error is attached as
                // suppressed, so the registration cause stays the primary one.
                val cleanupFailure = releaseRegistrations()
                throw IllegalStateException("Connection lifecycle observer registration failed", cause).also { error ->
                    cleanupFailure?.let(error::addSuppressed)
                }
            }
        }
    }

    override fun close() {
        synchronized(lifecycleLock) {
            // close returns early only when nothing is started or registered; a registration left
            // behind by a failed release is retried here.
            if (!started && !receiverRegistered && !networkCallbackRegistered) return
            started = false
            // started is already false before this throws, so events stop being handled even if
            // unregistering fails.
            releaseRegistrations()?.let { cause -> throw IllegalStateException("Connection lifecycle observer release failed", cause) }
        }
    }

    /**
     * The network callback is released before the receiver, and a flag is cleared only when its
     * unregister succeeds. The method returns the first failure, with any later one attached as
     * suppressed, or null when both succeed.
     */
    private fun releaseRegistrations(): Throwable? {
        var pending: Throwable? = null
        if (networkCallbackRegistered) {
            val result = runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
            if (result.isSuccess) networkCallbackRegistered = false
            pending = result.exceptionOrNull()
        }
        if (receiverRegistered) {
            val result = runCatching { context.unregisterReceiver(receiver) }
            if (result.isSuccess) receiverRegistered = false
            // If a callback failure is already pending, this failure is added to it as suppressed;
            // otherwise it becomes the pending failure.
            result.exceptionOrNull()?.let { cause -> pending = pending?.also { primary -> primary.addSuppressed(cause) } ?: cause }
        }
        return pending
    }

    private fun handleUsbDetach(intent: Intent) {
        val receipt = controller.lifecycleConnectionReceipt() ?: return
        val detached = parcelableUsbDevice(intent) ?: return
        // A detach counts only when the receipt is USB and the detached device's name equals the
        // receipt's raw identifier.
        if (receipt.key.transportType == TransportType.USB && detached.deviceName == receipt.key.rawIdentifier) {
            dispatchLoss(receipt, ProbeResult.failure(
                ProbeStage.DISCOVERY,
                "The active USB adapter was disconnected.",
                "matching USB device detached",
                recommendedAction = ProbeRecommendedAction.RETRY,
            ))
        }
    }

    private fun handleBluetoothState(intent: Intent) {
        // Only STATE_OFF proceeds; a missing extra defaults to ERROR and returns.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) !=
            BluetoothAdapter.STATE_OFF
        ) return
        // Confirms with the live adapter; a missing manager or adapter, or any exception, yields
        // false, so no loss is sent.
        val disabled = runCatching {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.let { adapter -> !adapter.isEnabled } ?: false
        }.getOrDefault(false)
        if (disabled) {
            val receipt = controller.lifecycleConnectionReceipt()
            if (receipt != null && receipt.key.transportType in bluetoothTransportTypes) {
                dispatchLoss(receipt, ProbeResult.failure(
                    ProbeStage.DISCOVERY,
                    "Bluetooth was turned off while the adapter was connected.",
                    "Bluetooth adapter state is OFF",
                    recommendedAction = ProbeRecommendedAction.OPEN_BLUETOOTH_SETTINGS,
                ))
            }
        }
    }

    private fun handleBondState(intent: Intent) {
        val previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
        val current = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
        // Only a BONDED to NONE transition counts; for example, BONDING to NONE after a failed
        // pairing is ignored.
        if (previous != BluetoothDevice.BOND_BONDED || current != BluetoothDevice.BOND_NONE) return
        val device = parcelableBluetoothDevice(intent) ?: return
        // From API 31, reading the bond state and address needs BLUETOOTH_CONNECT; without it the
        // event is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) return
        // Rechecks the live bond state; if the device is bonded again, or the read fails, nothing
        // is dispatched.
        runCatching { device.bondState }.getOrNull().takeIf { it == BluetoothDevice.BOND_NONE } ?: return
        val address = runCatching { device.address }.getOrNull() ?: return
        val receipt = controller.lifecycleConnectionReceipt() ?: return
        // The address is compared ignoring case, so the same hex address in either case still
        // matches the receipt.
        if (receipt.key.transportType in bluetoothTransportTypes &&
            address.equals(receipt.key.rawIdentifier, ignoreCase = true)
        ) {
            dispatchLoss(receipt, ProbeResult.failure(
                ProbeStage.DISCOVERY,
                "The active Bluetooth adapter is no longer paired.",
                "pairing removed for the active Bluetooth adapter",
                false,
                ProbeRecommendedAction.OPEN_BLUETOOTH_SETTINGS,
            ))
        }
    }

    private fun dispatchLoss(receipt: ConnectionController.LifecycleConnectionReceipt, failure: ProbeResult) {
        // Runs on the scope, so the receiver or network callback returns without waiting; the
        // receipt read when the event was handled is passed along.
        scope.launch { controller.requestPeripheralLoss(receipt, failure) }
    }

    /**
     * API 33 and later use the typed lookup, and older versions use the deprecated untyped one;
     * both give null when the extra is absent.
     */
    private fun parcelableUsbDevice(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    private fun parcelableBluetoothDevice(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    private companion object {
        /**
         * The Bluetooth state and bond handlers treat both Bluetooth transports alike.
         */
        val bluetoothTransportTypes = setOf(
            TransportType.BLUETOOTH_CLASSIC,
            TransportType.BLUETOOTH_BLE,
        )
    }
}
