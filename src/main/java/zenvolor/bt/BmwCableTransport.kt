/*
 * Exposes the K+D-CAN cable as an adapter transport in two ways. Discovery returns no candidates,
 * and connect relabels a candidate as a generic USB ELM adapter and passes it to
 * UsbSerialTransport. probeNative runs a blocking check on an IO dispatcher through a
 * TransportResourceOwner: it finds the device, checks permission and the FTDI match, opens the
 * port, and sends a tester-present request over a CableDcanLink. A nonblank reply gives Verified,
 * which carries a CableObdTransport that now owns the pipe; a failed probe gives Rejected, and a
 * pipe already handed over is released again if the caller is cancelled.
 */
package zenvolor.bt

import android.content.Context
import android.hardware.usb.UsbManager
import com.welrivex.dashobd.cable.CableDcanLink
import com.welrivex.dashobd.cable.CableLinkException
import com.welrivex.dashobd.layers.SmokePolicy
import com.welrivex.dashobd.link.DiagnosticLink
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import zenvolor.diagnostic.ProductionDiagnosticExecutionPolicy
import zenvolor.obd.NativeLinkTransport
import zenvolor.obd.ObdTransport
import zenvolor.obd.UsbSerialBytePipe
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Transport for the BMW K+D-CAN cable (FTDI serial).
 *
 * Discovery yields no candidates and [connect] delegates to [UsbSerialTransport]
 * as a generic USB ELM adapter; [probeNative] verifies the cable natively.
 */
object BmwCableTransport : AdapterTransport {

    override val id: String = "bmw-dcan-cable"
    override val displayName: String = "BMW Cable"

    /**
     * Compared with the device vendor ID in isNativeProbeEligible; it is written in hex here but
     * printed in decimal by candidateFor.
     */
    private const val FtdiVendorId = 0x0403
    /**
     * Because discovery is empty, resolve below always returns null.
     */
    override fun discoverAdapters(context: Context): List<AdapterCandidate> = emptyList()

    override fun resolve(context: Context, identifier: String): AdapterCandidate? =
        discoverAdapters(context).firstOrNull { it.identifier == identifier }

    /**
     * Replacing transportId, profile and capabilities makes UsbSerialTransport handle the
     * candidate as its own generic ELM adapter, whatever this object's id was.
     */
    override suspend fun connect(context: Context, candidate: AdapterCandidate): ObdTransport =
        UsbSerialTransport.connect(
            context,
            candidate.copy(
                transportId = UsbSerialTransport.id,
                displayName = "USB OBD Adapter",
                profileId = AdapterProfiles.genericElm327.id,
                capabilities = setOf(AdapterCapability.USB_SERIAL),
            ),
        )

    /** Native cable-family contract without illegitimate ELM path degradation. */
    internal suspend fun probeNative(context: Context, candidate: AdapterCandidate): NativeCableProbeResult {
        val owner = TransportResourceOwner.currentOrNew()
        // Holds a verified transport from the moment the worker returns until this method returns,
        // so a cancellation in between can still release it.
        val transferred = AtomicReference<NativeLinkTransport?>(null)
        return try {
            val result = runOnNativeIo(Dispatchers.IO) {
                val result = owner.onWorker {
                    probeNativeBlocking(context, candidate)
                }
                (result as? NativeCableProbeResult.Verified)?.let { transferred.set(it.transport) }
                result
            }
            if (result is NativeCableProbeResult.Verified) {
                // Clears the slot once the result has reached this frame, so ownership now rests
                // with the caller.
                transferred.compareAndSet(result.transport, null)
            }
            result
        } catch (cancelled: CancellationException) {
            transferred.get()?.let { transport ->
                try {
                    owner.release(transport)
                    transferred.compareAndSet(transport, null)
                } catch (cleanup: TransportCleanupException) {
                    // A cleanup failure is attached as suppressed, so the cancellation itself
                    // still propagates.
                    cancelled.addSuppressed(cleanup)
                }
            }
            throw cancelled
        }
    }

    internal suspend fun <T> runOnNativeIo(dispatcher: CoroutineDispatcher, block: () -> T): T =
        withContext(dispatcher) { block() }

    private fun probeNativeBlocking(context: Context, candidate: AdapterCandidate): NativeCableProbeResult {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: throw adapterFailure(ProbeStage.USB_DRIVER, "USB service is unavailable.")
        // Matches by device name, which is the identifier that candidateFor assigns.
        val device = manager.deviceList.values.firstOrNull {
            it.deviceName == candidate.identifier
        } ?: throw adapterFailure(ProbeStage.DISCOVERY, "BMW cable is no longer attached.")
        UsbSerialTransport.ensureUsbPermission(context, manager, device)
        val driver = UsbSerialTransport.probeDriver(device)
            ?: throw adapterFailure(
                ProbeStage.USB_DRIVER,
                "The attached BMW cable does not expose a supported FTDI serial port.",
            )
        // Both checks must pass: an FTDI driver on a device with another vendor ID is refused, and
        // so is the reverse.
        if (!isNativeProbeEligible(device.vendorId, driver)) {
            throw adapterFailure(
                ProbeStage.USB_DRIVER,
                "Native BMW K+D-CAN probing requires a supported FTDI serial port.",
                ProbeRecommendedAction.CHANGE_ADAPTER,
            )
        }
        // Only the first serial port of the driver is used.
        val port = driver.ports.firstOrNull()
            ?: throw adapterFailure(ProbeStage.USB_DRIVER, "The BMW cable has no serial port.")
        val connection = manager.openDevice(device)
            ?: throw adapterFailure(ProbeStage.USB_PERMISSION, "Unable to open the BMW cable. Grant USB permission and retry.")
        val owner = TransportResourceOwner.currentOrNew()
        val pipe = UsbSerialBytePipe(port, connection)
        // The pipe is registered before the port is opened, so every failure path below can
        // release it through the owner.
        owner.register(pipe)
        try {
            port.open(connection)
            // 115200 baud, 8 data bits, one stop bit, no parity.
            port.setParameters(115_200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            UsbSerialBytePipe.configureForCable(port)
            val link = CableDcanLink(pipe, commandPolicy = policyForNativeConnection())
            try {
                // The probe runs on a worker thread outside any coroutine, so the suspending
                // request is bridged with runBlocking.
                val probeReply = runBlocking {
                    linkProbe(link)
                }
                // A reply that is empty or only whitespace counts as no module evidence.
                if (probeReply.isBlank()) {
                    owner.release(pipe)
                    return NativeCableProbeResult.Rejected(
                        nativeProbeFailure("BMW native probe returned an empty module reply."))
                }
            } catch (error: CableLinkException) {
                owner.release(pipe)
                return NativeCableProbeResult.Rejected(
                    nativeProbeFailure(error.message ?: "BMW native probe failed."))
            }
            // Saving quirks is best effort: runCatching discards any storage failure so a verified
            // probe still succeeds, and the saved preferred transport is the candidate's own
            // transportId.
            runCatching {
                val persistence = SharedPrefsQuirksPersistence(context.applicationContext)
                val store = AdapterQuirksStore(persistence)
                val key = candidate.sessionKey()
                val existing = store.load(key) ?: AdapterQuirks()
                store.save(
                    key,
                    existing.copy(preferredTransportId = candidate.transportId),
                )
            }
            val obd = CableObdTransport(link, pipe)
            // The transfer moves the pipe to the new transport, so the owner no longer releases
            // it.
            owner.transfer(pipe, obd)
            return NativeCableProbeResult.Verified(obd)
        } catch (cleanup: TransportCleanupException) {
            throw nativeCleanupFailure(cleanup)
        } catch (failure: AdapterConnectionException) {
            try { owner.release(pipe) } catch (cleanup: TransportCleanupException) {
                throw nativeCleanupFailure(cleanup)
            }
            throw failure
        } catch (failure: Exception) {
            // Any other exception ends in Rejected; the detail uses the exception message, or the
            // class name when there is no message.
            try { owner.release(pipe) } catch (cleanup: TransportCleanupException) {
                throw nativeCleanupFailure(cleanup)
            }
            return NativeCableProbeResult.Rejected(
                nativeProbeFailure("BMW cable initialization failed: ${failure.message ?: failure::class.simpleName}"),
            )
        }
    }

    /**
     * Keeps the cleanup exception as the cause and reports it at the USB_DRIVER stage.
     */
    private fun nativeCleanupFailure(cleanup: TransportCleanupException): AdapterConnectionException =
        AdapterConnectionException(
            ProbeResult.failure(
                stage = ProbeStage.USB_DRIVER,
                userMessage = "Native USB cleanup remains unresolved. Disconnect before retrying.",
            ),
            cleanup,
        )

    /**
     * The vendor ID is printed in decimal. For example, vendor 1027, product 100 and a null serial
     * give "VID:1027 PID:100 " before trim, so the subtitle is "VID:1027 PID:100".
     */
    internal fun candidateFor(deviceName: String, vendorId: Int, productId: Int, serial: String?): AdapterCandidate {
        return AdapterCandidate(
            transportId = id,
            identifier = deviceName,
            displayName = "BMW K+D-CAN Cable (unverified)",
            subtitle = "VID:$vendorId PID:$productId ${serial?.let { "serial:$it" } ?: ""}".trim(),
            profileId = AdapterProfiles.genericElm327.id,
            confidence = AdapterConfidence.LOW,
            capabilities = setOf(AdapterCapability.USB_SERIAL),
        )
    }

    internal fun isNativeProbeEligible(vendorId: Int, driver: UsbSerialDriver): Boolean =
        vendorId == FtdiVendorId && driver is FtdiSerialDriver

    /**
     * Reads the current policy on each call, so every new link picks up whatever policy is active
     * at that moment.
     */
    internal fun policyForNativeConnection(): SmokePolicy = ProductionDiagnosticExecutionPolicy.currentPolicy()

    /** Sends a tester-present request (3E) to module 0x12 with an 800 ms timeout. */
    private suspend fun linkProbe(link: DiagnosticLink): String =
        link.request(0x12, "3E", 800L)

    /**
     * The technical message repeats the user message, and the recommended action defaults to
     * RETRY.
     */
    private fun adapterFailure(
        stage: ProbeStage,
        message: String,
        action: ProbeRecommendedAction = ProbeRecommendedAction.RETRY,
    ): AdapterConnectionException =
        AdapterConnectionException(ProbeResult.failure(stage, message, technicalMessage = message, recommendedAction = action))

    /**
     * Picks the stage from the detail text: "No Echo" contains "echo" when case is ignored, so it
     * maps to CABLE_ECHO; any other detail maps to DCAN_INIT.
     */
    private fun nativeProbeFailure(detail: String): ProbeResult =
        ProbeResult.failure(
            stage = if (detail.contains("echo", ignoreCase = true)) {
                ProbeStage.CABLE_ECHO
            } else {
                ProbeStage.DCAN_INIT
            },
            userMessage = "The FTDI adapter did not provide verified BMW K+D-CAN evidence; trying the generic USB ELM path.",
            technicalMessage = detail,
            recommendedAction = ProbeRecommendedAction.CHANGE_ADAPTER,
        )

}
