/*
 * Connects the app to USB serial OBD adapters. Discovery turns each attached USB device into a
 * candidate and labels it with the driver the probe finds. To connect, connectElm obtains
 * permission and picks a driver, either forced or probed. For each baud rate it opens the first
 * port, sends ATI and keeps the transport only if the reply contains '>'. Failed attempts are
 * released through TransportResourceOwner and logged; if every rate fails, connect may hand a
 * USB_BAUD failure to BmwCableTransport's native probe. Forced identifiers pack the device name,
 * driver and baud into one string, built by forcedDriverCandidate and read back by
 * parseForcedIdentifier.
 */
package zenvolor.bt

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.ProlificSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import zenvolor.obd.ObdTransport
import zenvolor.obd.UsbSerialPortObdTransport

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * USB OBD-II adapter transport via usb-serial-for-android.
 *
 * Flow: list attached USB devices; request runtime permission via
 * PendingIntent; open the matching [UsbSerialDriver]; send ATI through
 * [UsbSerialPortObdTransport] and require the ELM `>` prompt at each candidate
 * baud rate. A forced identifier pins the driver and a single baud rate. When
 * the automatic sweep fails, eligible cables fall back to the native BMW cable probe.
 */
object UsbSerialTransport : AdapterTransport {

    /**
     * This value is also written into each candidate's transportId and into the quirks session
     * key, so changing it means quirks saved under the old value are no longer found.
     */
    override val id: String = "usb-serial"
    override val displayName: String = "USB"

    /** Drivers that [forcedDriverCandidate] accepts. */
    val ForceableDrivers: List<String> = listOf("FTDI", "CP21XX", "CH34X", "PROLIFIC", "CDC")

    /**
     * Returns empty when the USB service is absent. Every attached device yields a candidate, even
     * with no matching driver; those get LOW confidence, a label without a chipset and "?" as the
     * port count. Sorting by identifier (the device name) keeps the order stable between calls.
     */
    override fun discoverAdapters(context: Context): List<AdapterCandidate> {
        val mgr = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return emptyList()
        return mgr.deviceList.values.map { device ->
            val driver = probeDriver(device)
            // The chipset tag comes from the driver class name, e.g. FtdiSerialDriver gives "USB
            // OBD Adapter (Ftdi)".
            val label =
                if (driver != null) "USB OBD Adapter (${driver.javaClass.simpleName.removeSuffix("SerialDriver")})"
                else "USB OBD Adapter"
            AdapterCandidate(
                transportId = id,
                identifier = device.deviceName,
                displayName = label,
                subtitle = "VID:${device.vendorId} PID:${device.productId} ports:${driver?.ports?.size ?: "?"}",
                profileId = AdapterProfiles.genericElm327.id,
                confidence = if (driver != null) AdapterConfidence.MEDIUM else AdapterConfidence.LOW,
                capabilities = setOf(AdapterCapability.USB_SERIAL),
            )
        }.sortedBy { it.identifier }
    }

    /**
     * Re-runs full discovery and matches identifiers equal to a device name. A forced identifier
     * from forcedDriverCandidate carries suffixes after the name, so it does not resolve here.
     */
    override fun resolve(context: Context, identifier: String): AdapterCandidate? =
        discoverAdapters(context).firstOrNull { it.identifier == identifier }

    override suspend fun connect(context: Context, candidate: AdapterCandidate): ObdTransport {
        val forced = parseForcedIdentifier(candidate.identifier)
        try {
            return connectElm(context, candidate)
        } catch (elmFailure: AdapterConnectionException) {
            // A forced identifier disables the fallback, and its ELM error propagates unchanged.
            if (forced != null) throw elmFailure
            // Only a USB_BAUD failure qualifies, meaning the device opened but never prompted.
            // Discovery, permission and driver failures are rethrown.
            if (elmFailure.probeResult.stage != ProbeStage.USB_BAUD) throw elmFailure
            // Fall back to the native BMW cable probe only after the baud sweep failed.
            if (!nativeProbeEligible(context, candidate)) throw elmFailure
            // A rejected native probe rethrows the original ELM failure, so the caller sees the
            // per-baud attempt log rather than native probe details.
            return when (val native = BmwCableTransport.probeNative(context, candidate)) {
                is NativeCableProbeResult.Verified -> native.transport
                is NativeCableProbeResult.Rejected -> throw elmFailure
            }
        }
    }

    /**
     * True when the candidate's USB device is attached, has a serial driver, and
     * [BmwCableTransport] accepts it for a native probe.
     */
    private fun nativeProbeEligible(context: Context, candidate: AdapterCandidate): Boolean {
        // Returns false instead of throwing when the service, device or driver is missing, so
        // connect rethrows the ELM failure. It matches on the raw identifier, which works because
        // forced identifiers never reach this check.
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        val device = manager.deviceList.values.firstOrNull { it.deviceName == candidate.identifier }
            ?: return false
        val driver = probeDriver(device) ?: return false
        return BmwCableTransport.isNativeProbeEligible(device.vendorId, driver)
    }

    /** Plain ELM327 open + prompt sweep over the candidate's baud rates. */
    internal suspend fun connectElm(context: Context, candidate: AdapterCandidate): ObdTransport {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: throw AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.USB_DRIVER,
                    userMessage = "USB service is unavailable on this device.",
                    technicalMessage = "USB manager unavailable",
                    retryable = false,
                    recommendedAction = ProbeRecommendedAction.UNSUPPORTED,
                ),
            )
        val forced = parseForcedIdentifier(candidate.identifier)
        // For a forced identifier the device name is the part before the first '|'; otherwise the
        // identifier itself is the device name.
        val deviceName = forced?.deviceName ?: candidate.identifier
        val device = manager.deviceList.values.firstOrNull { it.deviceName == deviceName }
            ?: throw AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.DISCOVERY,
                    userMessage = "USB device not found: $deviceName\nReconnect the USB adapter/cable, then tap RETRY.",
                    technicalMessage = "USB device not found: $deviceName",
                    recommendedAction = ProbeRecommendedAction.RETRY,
                ),
            )
        // This can block the calling thread for up to 10 seconds. Cancellation during that wait is
        // noticed only by the ensureActive check that follows.
        ensureUsbPermission(context, manager, device)
        currentCoroutineContext().ensureActive()

        // A forced name builds its driver directly and skips probing. A name outside the known set
        // yields null and ends here as an unsupported chipset.
        val driver = (if (forced != null) forcedDriver(forced.driver, device) else probeDriver(device))
            ?: throw AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.USB_DRIVER,
                    userMessage = "Unsupported USB serial chipset for $deviceName\nTry a supported USB serial adapter (FTDI, CP210x, CH34x, CDC ACM) or switch to Bluetooth/WiFi.",
                    technicalMessage = "Unsupported USB serial chipset for $deviceName",
                    retryable = false,
                    recommendedAction = ProbeRecommendedAction.CHANGE_ADAPTER,
                ),
            )

        // A forced spec sweeps one rate, e.g. baud=38400 gives [38400]. Otherwise the profile's
        // rates are used, or the defaults if that list is empty, the same as baudRatesFor.
        val bauds = forced?.let { listOf(it.baud) }
            ?: AdapterProfiles.byId(candidate.profileId).usbBaudRates
                .ifEmpty { AdapterProfile.DefaultUsbBaudRates }
        // Holds one entry per failed rate, e.g. "9600 baud: no ELM prompt; 38400 baud: timeout",
        // which becomes the final technicalMessage.
        val attempts = mutableListOf<String>()
        for (baud in bauds) {
            // Only the first port is used. A driver with no ports aborts the whole sweep rather
            // than just this rate.
            val port = driver.ports.firstOrNull()
                ?: throw AdapterConnectionException(
                    ProbeResult.failure(
                        stage = ProbeStage.USB_DRIVER,
                        userMessage = "No USB serial port exposed by ${candidate.identifier}.",
                        technicalMessage = "No USB serial port exposed by ${candidate.identifier}",
                        retryable = false,
                        recommendedAction = ProbeRecommendedAction.CHANGE_ADAPTER,
                    ),
                )
            currentCoroutineContext().ensureActive()
            // Each rate opens its own connection, which is handed to the transport registered
            // below.
            val conn = manager.openDevice(device)
                ?: throw AdapterConnectionException(
                    ProbeResult.failure(
                        stage = ProbeStage.USB_PERMISSION,
                        userMessage = "Unable to open USB device: ${candidate.identifier}\nGrant USB access on the system prompt, then tap RETRY.",
                        technicalMessage = "Unable to open USB device: ${candidate.identifier}",
                        recommendedAction = ProbeRecommendedAction.GRANT_USB,
                    ),
                )
            // Registering before port.open lets the catch block release the transport even when
            // open or setParameters throws.
            val owner = TransportResourceOwner.currentOrNew()
            val transport = UsbSerialPortObdTransport(port, conn)
            owner.register(transport)
            try {
                port.open(conn)
                port.setParameters(baud, 8, 1, UsbSerialPort.PARITY_NONE)
                // A transact failure becomes null and counts as "no ELM prompt" rather than
                // reaching the catch. Because runCatching also swallows cancellation, the
                // ensureActive on the next line rethrows it.
                val ati = runCatching { transport.transact("ATI") }.getOrNull()
                currentCoroutineContext().ensureActive()
                // The reply only has to contain '>' somewhere, not end with it.
                if (ati == null || !ati.contains(">")) {
                    owner.release(transport)
                    attempts.add("$baud baud: no ELM prompt")
                    continue
                }
                // On success, the saved quirks (or defaults) are stored again with this transport
                // marked as preferred, keyed by transport id and device name. If the store throws,
                // the catch releases the transport and the sweep moves to the next rate.
                val store = AdapterQuirksStore(SharedPrefsQuirksPersistence(context.applicationContext))
                val key = AdapterSessionKey.of(id, deviceName)
                val quirks = store.load(key) ?: AdapterQuirks()
                store.save(key, quirks.copy(preferredTransportId = id))
                return transport
            } catch (e: Throwable) {
                try {
                    owner.release(transport)
                } catch (release: Exception) {
                    throw AdapterConnectionException(
                        ProbeResult.failure(
                            stage = ProbeStage.USB_DRIVER,
                            userMessage = "USB cleanup remains unresolved. Disconnect before retrying.",
                        ),
                        release,
                    )
                }
                // Cancellation is rethrown only after release, so a cancelled connect leaves no
                // transport open and does not try further rates.
                if (e is CancellationException) throw e
                attempts.add("$baud baud: ${e.message ?: e::class.simpleName}")
            }
        }
        // Reached only when every rate failed without throwing. USB_BAUD is the stage connect
        // checks before its native fallback.
        throw AdapterConnectionException(
            ProbeResult.failure(
                stage = ProbeStage.USB_BAUD,
                userMessage = "USB adapter opened, but no ELM327 prompt responded at common baud rates.",
                technicalMessage = attempts.joinToString("; "),
                recommendedAction = ProbeRecommendedAction.CHANGE_ADAPTER,
            ),
        )
    }

    /** Baud rates the automatic probe sweeps for [candidate]. */
    internal fun baudRatesFor(candidate: AdapterCandidate): List<Int> =
        AdapterProfiles.byId(candidate.profileId).usbBaudRates
            .ifEmpty { AdapterProfile.DefaultUsbBaudRates }

    /**
     * Build a synthetic forced candidate from explicit driver+baud inputs.
     * Does **not** probe hardware; [connect] will attempt ELM prompts at `baud` only via
     * [parseForcedIdentifier].
     */
    fun forcedDriverCandidate(deviceName: String, driver: String, baud: Int): AdapterCandidate {
        // Throws IllegalArgumentException for names outside ForceableDrivers. The baud value is
        // not validated.
        require(driver in ForceableDrivers) { "Unknown driver '$driver'; must be one of $ForceableDrivers" }
        // Example: deviceName "dev1", driver "FTDI", baud 38400 give the identifier
        // "dev1|driver=FTDI|baud=38400".
        return AdapterCandidate(
            transportId = id,
            identifier = "$deviceName|driver=$driver|baud=$baud",
            displayName = "USB OBD Adapter (forced $driver)",
            subtitle = "$deviceName / $driver / $baud baud",
            profileId = AdapterProfiles.genericElm327.id,
            confidence = AdapterConfidence.LOW,
            capabilities = setOf(AdapterCapability.USB_SERIAL),
        )
    }

    /**
     * The parsed form of a forced identifier, consumed by connectElm.
     */
    data class ForcedDriverSpec(val deviceName: String, val driver: String, val baud: Int)

    internal fun parseForcedIdentifier(identifier: String): ForcedDriverSpec? {
        /**
         * Identifiers without "|driver=" are plain device names and take the probing path.
         */
        if (!identifier.contains("|driver=")) return null
        val parts = identifier.split("|")
        val deviceName = parts.firstOrNull() ?: return null
        /**
         * The driver and baud segments may appear in any order after the device name.
         */
        val driver = parts.firstOrNull { it.startsWith("driver=") }?.removePrefix("driver=") ?: return null
        /**
         * A non-numeric baud returns null, e.g. "dev1|driver=CH34X|baud=fast". The identifier is
         * then treated as a plain device name, matches no device and fails at DISCOVERY.
         */
        val baud = parts.firstOrNull { it.startsWith("baud=") }?.removePrefix("baud=")?.toIntOrNull() ?: return null
        return ForcedDriverSpec(deviceName, driver, baud)
    }

    /** Tries the library's default prober first, then [customProbeTable]. */
    internal fun probeDriver(device: UsbDevice): UsbSerialDriver? {
        // Matches from the default prober take precedence; the custom table is consulted only when
        // it returns null.
        val probed = UsbSerialProber.getDefaultProber().probeDevice(device)
        if (probed != null) return probed
        return UsbSerialProber(customProbeTable()).probeDevice(device)
    }

    private fun customProbeTable(): ProbeTable {
        // A new table is built on every probe; each entry maps a vendor and product ID pair to a
        // driver class.
        val table = ProbeTable()
        // FTDI
        table.addProduct(0x0403, 0x6001, FtdiSerialDriver::class.java)
        table.addProduct(0x0403, 0x6015, FtdiSerialDriver::class.java)
        table.addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver::class.java)
        table.addProduct(0x1A86, 0x7523, Ch34xSerialDriver::class.java)
        table.addProduct(0x1A86, 0x5523, Ch34xSerialDriver::class.java)
        // Prolific PL2303.
        table.addProduct(0x067B, 0x2303, ProlificSerialDriver::class.java)
        // CDC ACM (Arduino vendor 0x2341, product 0x0043).
        table.addProduct(0x2341, 0x0043, CdcAcmSerialDriver::class.java)
        return table
    }

    /**
     * Names must match ForceableDrivers exactly, including case; anything else returns null.
     */
    private fun forcedDriver(driverName: String, device: UsbDevice): UsbSerialDriver? = when (driverName) {
        "FTDI" -> FtdiSerialDriver(device)
        "CP21XX" -> Cp21xxSerialDriver(device)
        "CH34X" -> Ch34xSerialDriver(device)
        "PROLIFIC" -> ProlificSerialDriver(device)
        "CDC" -> CdcAcmSerialDriver(device)
        else -> null
    }

    /**
     * Request USB permission via a PendingIntent-based broadcast receiver.
     * Blocks up to 10 seconds using a CountDownLatch awaiting the user response.
     */
    internal fun ensureUsbPermission(context: Context, manager: UsbManager, device: UsbDevice) {
        // If permission is already held, no receiver is registered and no prompt appears.
        if (manager.hasPermission(device)) return
        // The PendingIntent is mutable because the system adds the device and grant extras to it.
        // setPackage keeps the broadcast within this app.
        val intent = PendingIntent.getBroadcast(
            context,
            0,
            Intent("zenvolor.usb.PERMISSION").setPackage(context.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The receiver writes granted before countDown, so the value read after await returns is
        // the one it set.
        val latch = CountDownLatch(1)
        var granted = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                if (intent?.action != "zenvolor.usb.PERMISSION") return
                val extraDevice = getUsbDeviceExtra(intent)
                // Broadcasts for other devices are ignored, so a parallel request for a different
                // device cannot release this wait.
                if (extraDevice == null || extraDevice.deviceName != device.deviceName) return
                granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                latch.countDown()
            }
        }
        // Registered before requestPermission so the reply cannot arrive while nothing is
        // listening.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("zenvolor.usb.PERMISSION"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        try {
            manager.requestPermission(device, intent)
            // Blocks the thread rather than suspending. A timeout leaves signaled false and is
            // reported the same way as a denial.
            val signaled = latch.await(10, TimeUnit.SECONDS)
            if (!signaled || !granted) {
                throw AdapterConnectionException(
                    ProbeResult.failure(
                        stage = ProbeStage.USB_PERMISSION,
                        userMessage = "USB permission denied for ${device.deviceName}.\nReconnect the adapter and allow USB access on the system prompt.",
                        technicalMessage = "USB permission denied for ${device.deviceName}; signaled=$signaled granted=$granted",
                        recommendedAction = ProbeRecommendedAction.GRANT_USB,
                    ),
                )
            }
        } finally {
            // An unregister failure is swallowed so it cannot mask the permission exception.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    @Suppress("DEPRECATION")
    private fun getUsbDeviceExtra(intent: Intent?): UsbDevice? {
        if (intent == null) return null
        // API 33 and later use the typed getParcelableExtra. Older versions fall back to the
        // deprecated untyped call, which is why the suppression is there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }
}
