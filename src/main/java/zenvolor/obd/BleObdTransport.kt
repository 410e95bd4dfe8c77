/*
 * Opens and wraps a BLE GATT link to an ELM327 adapter. connect runs a fixed order: connect,
 * request MTU, discover services, pick rx and tx, then enable notifications. It then builds a
 * StreamObdTransport over two streams. NotificationInputStream is fed by GattLink's callbacks, and
 * CharacteristicOutputStream waits on GattLink's latches. GattLink is shared state: callbacks on
 * the Bluetooth thread count down latches and set status fields that the connecting or writing
 * thread awaits and then reads. During set-up the GATT release is held by a
 * TransportResourceOwner, and it is handed to the transport only once the transport is built.
 */
package zenvolor.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.bt.AdapterConnectionException
import zenvolor.bt.BleGattHint
import zenvolor.bt.ProbeRecommendedAction
import zenvolor.bt.ProbeResult
import zenvolor.bt.ProbeStage
import zenvolor.bt.ResourceRelease
import zenvolor.bt.TransportResourceOwner
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * ELM327 over a BLE GATT "UART" link: commands are written to the tx characteristic in
 * ATT_MTU - 3 byte chunks, replies arrive as notifications on the rx characteristic. The
 * prompt-delimited request/response handling is [StreamObdTransport]'s, over streams fed by GATT.
 */
@SuppressLint("MissingPermission")
internal class BleObdTransport private constructor(
    private val gatt: BluetoothGatt,
    private val link: GattLink,
    private val delegate: StreamObdTransport,
) : RawObdTransport {
    /**
     * Disconnects and then closes the GATT. close() runs it after the streams are shut.
     */
    private val gattRelease = ResourceRelease({ gatt.disconnect(); gatt.close() }, false)

    /**
     * The prompt state is tracked entirely by the stream delegate.
     */
    override val hasPendingPrompt: Boolean
        get() = delegate.hasPendingPrompt

    override fun transact(command: String, timeoutMs: Long) = delegate.transact(command, timeoutMs)

    override fun transact(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization) =
        delegate.transact(command, timeoutMs, authorization)

    override fun writeRaw(command: String, timeoutMs: Long) {
        delegate.writeRaw(command, timeoutMs)
    }

    override fun writeRaw(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization) {
        delegate.writeRaw(command, timeoutMs, authorization)
    }

    override fun readRawUntilPrompt(timeoutMs: Long) = delegate.readRawUntilPrompt(timeoutMs)

    override fun close() {
        // Same order as the RFCOMM transport: stop the delegate, drop the link, release streams.
        delegate.quarantine()
        // Closing the input wakes any read blocked in NotificationInputStream.read, so it returns
        // -1 instead of waiting forever.
        link.closeStreams()
        gattRelease.close()
        delegate.close()
    }

    /** GATT callback state: connection, discovery, MTU, write acknowledgements and notifications. */
    private class GattLink : BluetoothGattCallback() {
        /**
         * connected also counts down on disconnect, so a waiter must recheck connectionState after
         * await returns.
         */
        val connected = CountDownLatch(1)
        val servicesDiscovered = CountDownLatch(1)
        val mtuChanged = CountDownLatch(1)
        /**
         * These two latches are replaced before each descriptor write or chunk write. A late
         * countDown on the old latch therefore cannot satisfy the new wait.
         */
        @Volatile var descriptorWritten = CountDownLatch(1)
        @Volatile var writeDone = CountDownLatch(1)
        @Volatile var connectionState = BluetoothProfile.STATE_DISCONNECTED
        @Volatile var discoveryStatus = BluetoothGatt.GATT_FAILURE
        /**
         * Starts as success and is meaningful only after writeDone has counted down for the
         * current chunk.
         */
        @Volatile var writeStatus = BluetoothGatt.GATT_SUCCESS
        /**
         * Starts at 23 and changes only on a successful onMtuChanged, so a failed or unanswered
         * request keeps it at 23.
         */
        @Volatile var mtu = DEFAULT_MTU
        /**
         * Null until connect selects rx, so notifications arriving before then are dropped.
         */
        @Volatile var rxUuid: UUID? = null
        val input = NotificationInputStream()

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            connectionState = newState
            // A CONNECTED report with a failure status counts nothing down, so connect waits out
            // its timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected.countDown()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Wakes every waiter; a dropped link ends the read side too.
                connected.countDown()
                servicesDiscovered.countDown()
                mtuChanged.countDown()
                descriptorWritten.countDown()
                writeDone.countDown()
                input.close()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            discoveryStatus = status
            servicesDiscovered.countDown()
        }

        /**
         * The latch is released even on failure, so connect does not wait the full 2 s.
         */
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
            mtuChanged.countDown()
        }

        /**
         * The status is ignored; the latch only ends connect's wait.
         */
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            descriptorWritten.countDown()
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            writeStatus = status
            writeDone.countDown()
        }

        /**
         * Older Android versions call this overload and leave the value on the characteristic. API
         * 33 and later call the three-argument overload below.
         */
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            if (characteristic.uuid == rxUuid) characteristic.value?.let(input::feed)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (characteristic.uuid == rxUuid) input.feed(value)
        }

        fun closeStreams() {
            input.close()
        }
    }

    /** Bytes from rx notifications; [available] lets the stream delegate poll against its deadline. */
    private class NotificationInputStream : InputStream() {
        /**
         * FIFO of received bytes; every access holds lock.
         */
        private val bytes = ArrayDeque<Byte>()
        private val lock = Object()
        private var closed = false

        fun feed(chunk: ByteArray) = synchronized(lock) {
            chunk.forEach(bytes::addLast)
            lock.notifyAll()
        }

        override fun available(): Int = synchronized(lock) { bytes.size }

        /**
         * Blocks until a byte arrives or the stream closes. After close, any buffered bytes are
         * still returned before -1. The 0xFF mask makes byte 0xFF read as 255 rather than -1,
         * which would mean end of stream.
         */
        override fun read(): Int = synchronized(lock) {
            while (bytes.isEmpty() && !closed) lock.wait()
            if (bytes.isEmpty()) -1 else bytes.removeFirst().toInt() and 0xFF
        }

        override fun close() = synchronized(lock) {
            closed = true
            lock.notifyAll()
        }
    }

    /** Writes each command to tx in MTU-sized chunks, waiting for every write acknowledgement. */
    private class CharacteristicOutputStream(
        private val gatt: BluetoothGatt,
        private val tx: BluetoothGattCharacteristic,
        private val link: GattLink,
    ) : OutputStream() {
        /**
         * Bytes are only collected here until flush, so a whole command is chunked at once.
         */
        private val pending = java.io.ByteArrayOutputStream()

        override fun write(b: Int) {
            pending.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            pending.write(b, off, len)
        }

        /**
         * With the default mtu 23, chunks hold 20 bytes each, following the ATT_MTU - 3 rule, so a
         * 45-byte payload goes out as 20, 20 and 5. Chunks are sent strictly one after another,
         * and the first failing chunk aborts the rest with an IOException.
         */
        override fun flush() {
            val payload = pending.toByteArray()
            pending.reset()
            for (chunk in BleWriteChunker.chunk(payload, link.mtu)) {
                // A fresh latch per chunk keeps the acknowledgement of one chunk from being
                // counted for the next.
                link.writeDone = CountDownLatch(1)
                @Suppress("DEPRECATION")
                tx.value = chunk
                @Suppress("DEPRECATION")
                if (!gatt.writeCharacteristic(tx)) throw IOException("BLE write was not started")
                if (!link.writeDone.await(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    throw IOException("BLE write not acknowledged in $WRITE_TIMEOUT_MS ms")
                }
                if (link.writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    throw IOException("BLE write failed with GATT status ${link.writeStatus}")
                }
            }
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000L
        private const val DISCOVERY_TIMEOUT_MS = 8_000L
        private const val MTU_TIMEOUT_MS = 2_000L
        private const val DESCRIPTOR_TIMEOUT_MS = 2_000L
        private const val WRITE_TIMEOUT_MS = 2_000L
        private const val DEFAULT_MTU = 23
        /**
         * The stack may grant less than this; mtu keeps whatever onMtuChanged reports.
         */
        private const val REQUESTED_MTU = 185

        /** Client Characteristic Configuration descriptor, written to turn notifications on. */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Connects to [device], picks the first of [hints] the device actually exposes (or, when
         * none match, a UART-like service found by [BleUartCandidateSelector]), turns on rx
         * notifications and returns the transport.
         */
        fun connect(context: Context, device: BluetoothDevice, hints: List<BleGattHint>): BleObdTransport {
            val link = GattLink()
            // TRANSPORT_LE forces an LE connection on dual-mode devices.
            val gatt = device.connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE)
                ?: throw gattFailure("Could not start a BLE connection.", "connectGatt returned null")
            // Registered first, so the owner can still drop a link whose set-up hangs or throws.
            val owner = TransportResourceOwner.currentOrNew()
            val gattRelease = ResourceRelease({ gatt.disconnect(); gatt.close() }, false)
            owner.register(gattRelease)
            try {
                // Fails on a timeout, and also on a disconnect, which releases the latch without
                // reaching STATE_CONNECTED.
                if (!link.connected.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS) ||
                    link.connectionState != BluetoothProfile.STATE_CONNECTED
                ) {
                    throw gattFailure("BLE adapter did not connect. Check adapter power and distance.", "GATT connect timeout")
                }
                // The MTU is optional. If the request is not started or not answered in 2 s,
                // set-up goes on and writes use 20-byte chunks.
                if (gatt.requestMtu(REQUESTED_MTU)) link.mtuChanged.await(MTU_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                if (!gatt.discoverServices() ||
                    !link.servicesDiscovered.await(DISCOVERY_TIMEOUT_MS, TimeUnit.MILLISECONDS) ||
                    link.discoveryStatus != BluetoothGatt.GATT_SUCCESS
                ) {
                    throw gattFailure("BLE adapter services could not be read.", "GATT service discovery failed")
                }
                // The failure message lists the discovered service UUIDs so the adapter's layout
                // can be seen.
                val (rx, tx) = selectCharacteristics(gatt, hints)
                    ?: throw gattFailure(
                        "This BLE device exposes no OBD serial service.",
                        "No matching GATT service among ${gatt.services.map { it.uuid }}",
                    )
                // Set before notifications are enabled, so the first reply is not filtered out.
                link.rxUuid = rx.uuid
                enableNotifications(gatt, rx, link)
                val transport = BleObdTransport(
                    gatt = gatt,
                    link = link,
                    delegate = StreamObdTransport(
                        input = link.input,
                        output = CharacteristicOutputStream(gatt, tx, link),
                    ),
                )
                // Up to this point any exception reaches the catch, which releases the GATT
                // through the owner.
                owner.transfer(gattRelease, transport)
                return transport
            } catch (error: Exception) {
                // runCatching keeps a failing release from hiding the original error.
                // AdapterConnectionException passes through unchanged, and anything else is
                // wrapped as a GATT-stage failure.
                runCatching { owner.release(gattRelease) }
                if (error is AdapterConnectionException) throw error
                throw gattFailure("BLE adapter set-up failed.", error.message ?: error::class.simpleName, error)
            }
        }

        private fun selectCharacteristics(
            gatt: BluetoothGatt,
            hints: List<BleGattHint>,
        ): Pair<BluetoothGattCharacteristic, BluetoothGattCharacteristic>? {
            // Reduces each service to UUIDs and capability flags for BleUartCandidateSelector.
            val discovered = gatt.services.map { service ->
                GattServiceDescription(
                    uuid = service.uuid,
                    characteristics = service.characteristics.map { characteristic ->
                        val properties = characteristic.properties
                        // canWrite covers writes with or without response, and canNotify covers
                        // notify or indicate.
                        GattCharacteristicDescription(
                            uuid = characteristic.uuid,
                            canWrite = properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0,
                            canNotify = properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                                BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0,
                        )
                    },
                )
            }
            // Profile hints come first; the generic selector covers adapters with other UUIDs.
            for (hint in hints + BleUartCandidateSelector.candidates(discovered)) {
                // A candidate counts only when the service and both characteristics exist. The
                // first full match wins and partial matches are skipped.
                val service = gatt.getService(hint.serviceUuid) ?: continue
                val rx = service.getCharacteristic(hint.notifyCharacteristicUuid) ?: continue
                val tx = service.getCharacteristic(hint.writeCharacteristicUuid) ?: continue
                return rx to tx
            }
            return null
        }

        private fun enableNotifications(gatt: BluetoothGatt, rx: BluetoothGattCharacteristic, link: GattLink) {
            if (!gatt.setCharacteristicNotification(rx, true)) {
                throw gattFailure("BLE notifications could not be enabled.", "setCharacteristicNotification failed")
            }
            // Without this descriptor only the local notification flag is set, and no descriptor
            // write is made.
            val descriptor = rx.getDescriptor(CCCD_UUID) ?: return
            // Indication is chosen only when the characteristic lacks NOTIFY; if it also offers
            // notify, notifications are used.
            val indicate = rx.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0
            link.descriptorWritten = CountDownLatch(1)
            @Suppress("DEPRECATION")
            descriptor.value = if (indicate) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            @Suppress("DEPRECATION")
            if (gatt.writeDescriptor(descriptor)) {
                link.descriptorWritten.await(DESCRIPTOR_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            }
        }

        /**
         * Every set-up failure is reported at the GATT stage with CHECK_POWER as the recommended
         * action.
         */
        private fun gattFailure(userMessage: String, technicalMessage: String?, cause: Throwable? = null) =
            AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.GATT,
                    userMessage = userMessage,
                    technicalMessage = technicalMessage,
                    recommendedAction = ProbeRecommendedAction.CHECK_POWER,
                ),
                cause,
            )
    }
}
