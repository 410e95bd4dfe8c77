package zenvolor

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Common OBD-II dongle PINs, tried in this order. */
private val CommonObdPairingPins: List<String> = listOf("1234", "0000")

/** The next common OBD-II dongle PIN not already in attemptedPins — 1234 then 0000 — or null when all have
 *  been tried. */
fun nextBluetoothPairingPin(attemptedPins: List<String>): String? =
    CommonObdPairingPins.firstOrNull { it !in attemptedPins }

/** True for a numeric PIN of 1 to 6 digits. */
fun isValidBluetoothPairingPin(pin: String): Boolean =
    pin.length in 1..6 && pin.all { it.isDigit() }

/** True once the device at the given address is bonded (paired). */
@SuppressLint("MissingPermission")
fun isBluetoothDeviceBonded(context: Context, address: String): Boolean =
    try {
        context.getSystemService(BluetoothManager::class.java)
            ?.adapter
            ?.getRemoteDevice(address)
            ?.bondState == BluetoothDevice.BOND_BONDED
    } catch (_: Throwable) {
        false
    }

/** Pairs with the Bluetooth device at address using the given PIN, returning true once it is bonded.
 *  Registers a high-priority receiver for PAIRING_REQUEST and calls setPin so the PIN is supplied directly
 *  (aborting the broadcast when it was accepted), then starts the bonding and waits up to 25 seconds for
 *  the bond state. Runs on the IO dispatcher. Needs the Bluetooth Connect permission. */
@SuppressLint("MissingPermission")
suspend fun pairBluetoothDevice(context: Context, address: String, pin: String): Boolean =
    withContext(Dispatchers.IO) {
        // An invalid PIN is rejected before any Bluetooth call, because its bytes go straight to
        // setPin.
        if (!isValidBluetoothPairingPin(pin)) return@withContext false
        val adapter =
            context.getSystemService(BluetoothManager::class.java)?.adapter
                ?: return@withContext false
        // A malformed address makes getRemoteDevice throw. That is turned into false.
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull()
            ?: return@withContext false
        // An existing bond counts as success, and createBond is skipped.
        if (device.bondState == BluetoothDevice.BOND_BONDED) return@withContext true

        val latch = CountDownLatch(1)
        // This is written on the receiver's thread. Reading it after the latch releases sees the
        // write. On timeout, the bondState read below decides instead.
        var bonded = false
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context?, intent: Intent?) {
                    val changedDevice =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent?.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        }
                    // Bond changes for every device reach this receiver, so other addresses are
                    // ignored.
                    if (changedDevice == null || changedDevice.address != address) return
                    when (intent?.action) {
                        BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                            val supplied = pin.toByteArray()
                            val accepted = changedDevice.setPin(supplied)
                            // Only an ordered broadcast can be aborted. Aborting after an accepted
                            // PIN stops lower-priority receivers from also handling the request.
                            if (accepted && isOrderedBroadcast) abortBroadcast()
                        }
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                            when (changedDevice.bondState) {
                                BluetoothDevice.BOND_BONDED -> {
                                    bonded = true
                                    latch.countDown()
                                }
                                // BOND_NONE means the attempt failed, for example on a wrong PIN.
                                // The wait is released with bonded still false. BOND_BONDING is
                                // ignored.
                                BluetoothDevice.BOND_NONE -> latch.countDown()
                            }
                        }
                    }
                }
            }
        val filter =
            IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                // Priority 1000 puts this receiver ahead of lower-priority receivers of the
                // ordered pairing request.
                priority = 1000
            }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            // An ongoing discovery scan slows bonding, so it is cancelled first.
            adapter.cancelDiscovery()
            if (!device.createBond()) return@withContext false
            // The timeout result is ignored, and the bonded flag or the current bond state
            // decides.
            latch.await(25, TimeUnit.SECONDS)
            bonded || device.bondState == BluetoothDevice.BOND_BONDED
        } finally {
            // unregisterReceiver throws if registration failed, so its error is swallowed.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

/** Pairs with no user interaction by trying the common OBD-II dongle PINs (1234, then 0000, via
 *  [pairBluetoothDevice]) and returning true on the first that bonds, or false once all are rejected. */
suspend fun pairBluetoothDeviceWithCommonPins(context: Context, address: String): Boolean {
    // Each PIN gets its own pairBluetoothDevice call with its own 25-second wait. In the worst
    // case that totals about 50 seconds.
    val attempted = mutableListOf<String>()
    while (true) {
        val pin = nextBluetoothPairingPin(attempted) ?: return false
        attempted.add(pin)
        if (pairBluetoothDevice(context, address, pin)) return true
    }
}
