package zenvolor.bt

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * The test host's USB side: a serial device attached to the phone whose bytes go to a stand-in on
 * 127.0.0.1. Robolectric's own UsbDeviceConnection shadow cannot hand bulk IN data to the app, so
 * this one sends bulk OUT to the stand-in's socket and answers bulk IN from it, one packet at a
 * time, each FTDI packet led by the chip's two modem-status bytes.
 */
@Implements(UsbDeviceConnection::class)
class UsbStandInConnection {
    @RealObject private lateinit var real: UsbDeviceConnection
    private var socket: Socket? = null

    private fun device(): UsbDevice = ReflectionHelpers.getField(real, "mDevice")

    private fun socket(): Socket = socket ?: Socket("127.0.0.1", ports.getValue(device().deviceName)).also {
        it.tcpNoDelay = true
        socket = it
    }

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = true

    @Implementation
    protected fun releaseInterface(intf: UsbInterface): Boolean = true

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int = length

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val socket = socket()
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            socket.getOutputStream().apply { write(buffer, 0, length); flush() }
            return length
        }
        val status = if (device().vendorId == FTDI_VENDOR_ID) 2 else 0
        socket.soTimeout = timeout.coerceAtLeast(1)
        val count = try {
            socket.getInputStream().read(buffer, status, minOf(length, PACKET_SIZE) - status)
        } catch (_: SocketTimeoutException) {
            return 0
        }
        if (count < 0) return -1
        if (status > 0) { buffer[0] = 0x01; buffer[1] = 0x60 }
        return count + status
    }

    @Implementation
    protected fun close() {
        socket?.close()
        socket = null
    }

    companion object {
        const val FTDI_VENDOR_ID = 0x0403
        private const val PACKET_SIZE = 64
        private val ports = java.util.concurrent.ConcurrentHashMap<String, Int>()

        /** Attaches a USB serial device (permission granted) whose bytes go to the stand-in on [port]. */
        fun attach(context: Context, deviceName: String, vendorId: Int, productId: Int, port: Int): UsbDevice {
            val data = UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0).apply {
                setEndpoints(
                    arrayOf(
                        UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                        UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                    ),
                )
            }
            val configuration = UsbConfiguration(1, "serial", 0, 50).apply { setInterfaces(arrayOf(data)) }
            val device = UsbDevice.Builder(
                deviceName, vendorId, productId, 0, 0, 0, "stand-in", "USB serial", "1.0",
                arrayOf(configuration), "", false, false, false, false, false,
            ).build(ReflectionHelpers.createNullProxy(android.hardware.usb.IUsbSerialReader::class.java))
            ports[deviceName] = port
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
            return device
        }
    }
}
