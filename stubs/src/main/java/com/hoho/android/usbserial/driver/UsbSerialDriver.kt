// Stand-in for usb-serial-for-android (com.hoho.android.usbserial.driver), which is not served here.
// Only the members the app calls: UsbSerialProber, ProbeTable, UsbSerialDriver, UsbSerialPort and the
// FTDI, CP21xx, CH34x, Prolific and CDC ACM drivers (FTDI latency timer included), written over
// Android's UsbManager / UsbDeviceConnection bulk and control transfers (as Robolectric shadows them).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.Closeable
import java.io.IOException

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

interface UsbSerialPort : Closeable {
    val isOpen: Boolean

    fun open(connection: UsbDeviceConnection)
    fun read(dest: ByteArray, timeout: Int): Int
    fun write(src: ByteArray, timeout: Int)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean)
    fun setBreak(value: Boolean)

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val STOPBITS_1_5 = 3
        const val STOPBITS_2 = 2
        const val PARITY_NONE = 0
        const val PARITY_ODD = 1
        const val PARITY_EVEN = 2
    }
}

/** Bulk-endpoint port shared by the drivers; each driver adds its own line-setting requests. */
abstract class CommonUsbSerialPort(protected val device: UsbDevice) : UsbSerialPort {
    protected var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var readEndpoint: UsbEndpoint? = null
    private var writeEndpoint: UsbEndpoint? = null

    override val isOpen: Boolean get() = connection != null

    /** The interface that carries the bulk data endpoints. */
    protected open fun dataInterface(): UsbInterface = device.getInterface(0)

    override fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("Already open")
        val dataInterface = dataInterface()
        if (!connection.claimInterface(dataInterface, true)) throw IOException("Could not claim data interface")
        for (i in 0 until dataInterface.endpointCount) {
            val endpoint = dataInterface.getEndpoint(i)
            if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
            if (endpoint.direction == UsbConstants.USB_DIR_IN) readEndpoint = endpoint else writeEndpoint = endpoint
        }
        this.connection = connection
        usbInterface = dataInterface
        openInit()
    }

    protected open fun openInit() {}

    override fun close() {
        val current = connection ?: throw IOException("Already closed")
        usbInterface?.let { runCatching { current.releaseInterface(it) } }
        current.close()
        connection = null
        usbInterface = null
        readEndpoint = null
        writeEndpoint = null
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        val current = connection ?: throw IOException("Connection closed")
        val endpoint = readEndpoint ?: throw IOException("No bulk IN endpoint")
        val count = current.bulkTransfer(endpoint, dest, dest.size, timeout)
        return if (count <= 0) 0 else stripStatus(dest, count)
    }

    /** Drivers whose packets carry status bytes remove them here; returns the data length. */
    protected open fun stripStatus(buffer: ByteArray, length: Int): Int = length

    override fun write(src: ByteArray, timeout: Int) {
        val current = connection ?: throw IOException("Connection closed")
        val endpoint = writeEndpoint ?: throw IOException("No bulk OUT endpoint")
        var offset = 0
        while (offset < src.size) {
            val chunk = src.copyOfRange(offset, minOf(src.size, offset + endpoint.maxPacketSize.coerceAtLeast(1)))
            val written = current.bulkTransfer(endpoint, chunk, chunk.size, timeout)
            if (written <= 0) throw IOException("Error writing ${chunk.size} bytes at offset $offset")
            offset += written
        }
    }

    /**
     * The empty body makes purging do nothing on any port that does not override it. The library's
     * CommonUsbSerialPort throws UnsupportedOperationException instead.
     */
    override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {}

    override fun setBreak(value: Boolean) {
        throw UnsupportedOperationException("setBreak not supported")
    }

    protected fun control(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray? = null) {
        val current = connection ?: throw IOException("Connection closed")
        val result = current.controlTransfer(requestType, request, value, index, data, data?.size ?: 0, 5000)
        if (result < 0) throw IOException("Control transfer $request failed: $result")
    }

    /** CDC SET_LINE_CODING payload: baud (LE 32-bit), stop bits, parity, data bits. */
    protected fun lineCoding(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int): ByteArray {
        val stop = when (stopBits) {
            UsbSerialPort.STOPBITS_1 -> 0
            UsbSerialPort.STOPBITS_1_5 -> 1
            UsbSerialPort.STOPBITS_2 -> 2
            else -> throw IllegalArgumentException("Invalid stop bits: $stopBits")
        }
        return byteArrayOf(
            (baudRate and 0xFF).toByte(), (baudRate shr 8 and 0xFF).toByte(),
            (baudRate shr 16 and 0xFF).toByte(), (baudRate shr 24 and 0xFF).toByte(),
            stop.toByte(), parity.toByte(), dataBits.toByte(),
        )
    }
}

/**
 * Every driver here has a single port, with its data on interface 0 unless a port overrides that.
 * In the library, the FTDI and CP21xx drivers create one port per device interface.
 */
abstract class SinglePortDriver(final override val device: UsbDevice) : UsbSerialDriver {
    protected abstract fun createPort(): UsbSerialPort
    override val ports: List<UsbSerialPort> by lazy { listOf(createPort()) }
}

class FtdiSerialDriver(device: UsbDevice) : SinglePortDriver(device) {
    override fun createPort(): UsbSerialPort = FtdiSerialPort(device)

    class FtdiSerialPort(device: UsbDevice) : CommonUsbSerialPort(device) {
        override fun openInit() {
            control(OUT, SIO_RESET, 0, 1)
        }

        // Every bulk IN packet starts with two modem-status bytes.
        override fun stripStatus(buffer: ByteArray, length: Int): Int {
            var out = 0
            var packet = 0
            while (packet < length) {
                val end = minOf(length, packet + 64)
                for (i in packet + 2 until end) buffer[out++] = buffer[i]
                packet += 64
            }
            return out
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // 3 MHz base clock with eighth-step fractional divisors.
            val divisor8 = (24_000_000 + baudRate / 2) / baudRate
            val whole = divisor8 shr 3
            val fraction = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)[divisor8 and 7]
            val value = whole or (fraction shl 14)
            control(OUT, SIO_SET_BAUD_RATE, value and 0xFFFF, (value shr 16) and 0xFFFF or 1)
            val stop = when (stopBits) {
                UsbSerialPort.STOPBITS_1 -> 0
                UsbSerialPort.STOPBITS_1_5 -> 1
                else -> 2
            }
            control(OUT, SIO_SET_DATA, dataBits or (parity shl 8) or (stop shl 11), 1)
        }

        override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
            if (purgeReadBuffers) control(OUT, SIO_RESET, 1, 1)
            if (purgeWriteBuffers) control(OUT, SIO_RESET, 2, 1)
        }

        override fun setBreak(value: Boolean) {
            control(OUT, SIO_SET_DATA, if (value) 8 or (1 shl 14) else 8, 1)
        }

        /** Latency timer in milliseconds (1..255). */
        fun setLatencyTimer(latencyTime: Int) {
            control(OUT, SIO_SET_LATENCY_TIMER, latencyTime, 1)
        }

        private companion object {
            const val OUT = 0x40
            const val SIO_RESET = 0
            const val SIO_SET_BAUD_RATE = 3
            const val SIO_SET_DATA = 4
            const val SIO_SET_LATENCY_TIMER = 9
        }
    }
}

class Cp21xxSerialDriver(device: UsbDevice) : SinglePortDriver(device) {
    override fun createPort(): UsbSerialPort = Port(device)

    private class Port(device: UsbDevice) : CommonUsbSerialPort(device) {
        override fun openInit() {
            control(OUT, IFC_ENABLE, 1, 0)
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val baud = byteArrayOf(
                (baudRate and 0xFF).toByte(), (baudRate shr 8 and 0xFF).toByte(),
                (baudRate shr 16 and 0xFF).toByte(), (baudRate shr 24 and 0xFF).toByte(),
            )
            control(OUT, SET_BAUDRATE, 0, 0, baud)
            val stop = if (stopBits == UsbSerialPort.STOPBITS_2) 2 else 0
            control(OUT, SET_LINE_CTL, (dataBits shl 8) or (parity shl 4) or stop, 0)
        }

        override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
            val mask = (if (purgeReadBuffers) 0x0A else 0) or (if (purgeWriteBuffers) 0x05 else 0)
            if (mask != 0) control(OUT, PURGE, mask, 0)
        }

        override fun setBreak(value: Boolean) {
            control(OUT, SET_BREAK, if (value) 1 else 0, 0)
        }

        private companion object {
            const val OUT = 0x41
            const val IFC_ENABLE = 0x00
            const val SET_LINE_CTL = 0x03
            const val SET_BREAK = 0x05
            const val PURGE = 0x12
            const val SET_BAUDRATE = 0x1E
        }
    }
}

class Ch34xSerialDriver(device: UsbDevice) : SinglePortDriver(device) {
    override fun createPort(): UsbSerialPort = Port(device)

    private class Port(device: UsbDevice) : CommonUsbSerialPort(device) {
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            var factor = 1_532_620_800L / baudRate
            var divisor = 3
            while (factor > 0xFFF0 && divisor > 0) {
                factor = factor shr 3
                divisor--
            }
            factor = 0x10000 - factor
            divisor = divisor or 0x0080
            control(OUT, WRITE_REG, 0x1312, ((factor and 0xFF00) or divisor.toLong()).toInt())
            control(OUT, WRITE_REG, 0x0F2C, (factor and 0xFF).toInt())
            var lcr = 0xC0 or (dataBits - 5)
            if (parity != UsbSerialPort.PARITY_NONE) lcr = lcr or 0x08 or (if (parity == UsbSerialPort.PARITY_EVEN) 0x10 else 0)
            if (stopBits == UsbSerialPort.STOPBITS_2) lcr = lcr or 0x04
            control(OUT, WRITE_REG, 0x2518, lcr)
        }

        override fun setBreak(value: Boolean) {
            control(OUT, WRITE_REG, 0x1805, if (value) 0x0000 else 0x4040)
        }

        private companion object {
            const val OUT = 0x40
            const val WRITE_REG = 0x9A
        }
    }
}

class ProlificSerialDriver(device: UsbDevice) : SinglePortDriver(device) {
    override fun createPort(): UsbSerialPort = Port(device)

    private class Port(device: UsbDevice) : CommonUsbSerialPort(device) {
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            control(CLASS_OUT, SET_LINE_CODING, 0, 0, lineCoding(baudRate, dataBits, stopBits, parity))
        }

        override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
            if (purgeReadBuffers) control(VENDOR_OUT, VENDOR_WRITE, 8, 0)
            if (purgeWriteBuffers) control(VENDOR_OUT, VENDOR_WRITE, 9, 0)
        }

        override fun setBreak(value: Boolean) {
            control(CLASS_OUT, SEND_BREAK, if (value) 0xFFFF else 0, 0)
        }

        private companion object {
            const val CLASS_OUT = 0x21
            const val VENDOR_OUT = 0x40
            const val VENDOR_WRITE = 0x01
            const val SET_LINE_CODING = 0x20
            const val SEND_BREAK = 0x23
        }
    }
}

class CdcAcmSerialDriver(device: UsbDevice) : SinglePortDriver(device) {
    override fun createPort(): UsbSerialPort = Port(device)

    private class Port(device: UsbDevice) : CommonUsbSerialPort(device) {
        private var controlIndex = 0

        override fun dataInterface(): UsbInterface {
            for (i in 0 until device.interfaceCount) {
                val candidate = device.getInterface(i)
                if (candidate.interfaceClass == UsbConstants.USB_CLASS_COMM) controlIndex = candidate.id
            }
            return (0 until device.interfaceCount).map(device::getInterface)
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
                ?: device.getInterface(0)
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            control(CLASS_OUT, SET_LINE_CODING, 0, controlIndex, lineCoding(baudRate, dataBits, stopBits, parity))
        }

        override fun setBreak(value: Boolean) {
            control(CLASS_OUT, SEND_BREAK, if (value) 0xFFFF else 0, controlIndex)
        }

        private companion object {
            const val CLASS_OUT = 0x21
            const val SET_LINE_CODING = 0x20
            const val SEND_BREAK = 0x23
        }
    }
}

/** Vendor and product ids mapped to driver classes. */
class ProbeTable {
    private val products = LinkedHashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        products[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = products[vendorId to productId]
}

class UsbSerialProber(private val probeTable: ProbeTable) {
    /** Driver for the device, or null when the table has no entry (or, by default, no CDC ACM interface). */
    fun probeDevice(usbDevice: UsbDevice): UsbSerialDriver? {
        val driverClass = probeTable.findDriver(usbDevice.vendorId, usbDevice.productId)
            ?: if (this === defaultInstance && hasCdcAcmInterface(usbDevice)) CdcAcmSerialDriver::class.java else null
        return driverClass?.getConstructor(UsbDevice::class.java)?.newInstance(usbDevice)
    }

    private fun hasCdcAcmInterface(device: UsbDevice): Boolean =
        (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_COMM }

    companion object {
        private val defaultInstance: UsbSerialProber by lazy {
            UsbSerialProber(
                ProbeTable()
                    .addProduct(0x0403, 0x6001, FtdiSerialDriver::class.java)
                    .addProduct(0x0403, 0x6010, FtdiSerialDriver::class.java)
                    .addProduct(0x0403, 0x6011, FtdiSerialDriver::class.java)
                    .addProduct(0x0403, 0x6014, FtdiSerialDriver::class.java)
                    .addProduct(0x0403, 0x6015, FtdiSerialDriver::class.java)
                    .addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver::class.java)
                    .addProduct(0x10C4, 0xEA70, Cp21xxSerialDriver::class.java)
                    .addProduct(0x10C4, 0xEA71, Cp21xxSerialDriver::class.java)
                    .addProduct(0x1A86, 0x7523, Ch34xSerialDriver::class.java)
                    .addProduct(0x1A86, 0x5523, Ch34xSerialDriver::class.java)
                    .addProduct(0x067B, 0x2303, ProlificSerialDriver::class.java),
            )
        }

        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = defaultInstance
    }
}
