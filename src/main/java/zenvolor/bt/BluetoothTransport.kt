/*
 * Finds OBD adapters over Bluetooth and opens a verified connection to one of them. Discovery
 * combines bonded devices, a Classic inquiry that runs only when nothing is bonded, and a short
 * BLE scan. The results are deduplicated by address and sorted by confidence, then by name.
 * Connecting runs on a worker of the current TransportResourceOwner and checks the Bluetooth
 * service, the adapter state and the profile. It then walks the resolved link order: each opened
 * link must return an adapter identity within the probe timeout, or it is released before the next
 * link is tried. Cleanup or abort failures end the walk at once.
 */
package zenvolor.bt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import zenvolor.hasRequiredBluetoothPermissions
import zenvolor.obd.AtInitSequence
import zenvolor.obd.BleObdTransport
import zenvolor.obd.BlockingIoTimeout
import zenvolor.obd.BluetoothSocketObdTransport
import zenvolor.obd.ObdTransport
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Bluetooth transport. Lists paired devices, runs a bounded Classic scan when none are paired
// plus a short BLE scan, then connects by trying each link in resolved order.
object BluetoothTransport : AdapterTransport {
    /**
     * Every candidate built here carries this id as its transportId.
     */
    override val id: String = "bluetooth"
    override val displayName: String = "Bluetooth"

    // BLE scan window. Results are kept only when the advertised name or a service UUID
    // matches a known adapter profile.
    private const val scanMillis = 1500L
    /**
     * Upper bound for one link's identity probe; each link in the plan gets its own full window.
     */
    private const val probeTimeoutMillis = 8000L
    /**
     * Upper bound on waiting for Classic discovery to report that it has finished.
     */
    private const val classicScanMillis = 8000L

    override fun discoverAdapters(context: Context): List<AdapterCandidate> {
        // Missing permissions and a missing adapter both return an empty list, the same result as
        // finding nothing.
        if (!hasRequiredBluetoothPermissions(context)) return emptyList()
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        val bonded = adapter.bondedDevices.orEmpty()
            .mapNotNull(::bondedCandidate)
        // The Classic inquiry can block for up to 8 s and the BLE scan adds 1.5 s, so discovery
        // can hold the calling thread for about 9.5 s.
        val classicDiscovered = if (bonded.isEmpty()) activeClassicScan(context, adapter) else emptyList()
        val leDiscovered = activeLeScan(adapter)
        // Bonded entries come first, so they win confidence ties in the merge and their link is
        // preferred.
        return dedupeBluetoothCandidates(bonded + classicDiscovered + leDiscovered)
            .sortedWith(compareBy<AdapterCandidate> { it.confidence }.thenBy { it.displayName.lowercase() })
    }

    override fun resolve(context: Context, identifier: String): AdapterCandidate? {
        // Runs a full discovery with scans, so it blocks just as long and finds the device only if
        // it is still bonded or currently visible.
        return discoverAdapters(context).firstOrNull { it.identifier == identifier }
    }

    override suspend fun connect(context: Context, candidate: AdapterCandidate): ObdTransport {
        // The same owner runs the worker and is passed into connectOwned, which releases failed
        // transports and checks for unfinished workers through it.
        val owner = TransportResourceOwner.currentOrNew()
        return owner.onWorker { connectOwned(context, candidate, owner) }
    }

    private fun connectOwned(
        context: Context,
        candidate: AdapterCandidate,
        owner: TransportResourceOwner,
    ): ObdTransport {
        val manager = context.getSystemService(BluetoothManager::class.java)
            ?: throw AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.DISCOVERY,
                    userMessage = "Bluetooth service is unavailable on this device.",
                    technicalMessage = "BluetoothManager unavailable",
                    retryable = false,
                    recommendedAction = ProbeRecommendedAction.UNSUPPORTED,
                ),
            )
        // A null adapter is reported to the user as disabled, with the Bluetooth settings action.
        val adapter = manager.adapter
            ?: throw AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.DISCOVERY,
                    userMessage = "Bluetooth adapter is disabled. Turn Bluetooth on and try again.",
                    technicalMessage = "Bluetooth adapter disabled",
                    recommendedAction = ProbeRecommendedAction.OPEN_BLUETOOTH_SETTINGS,
                ),
            )
        if (!adapter.isEnabled) {
            throw AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.DISCOVERY,
                    userMessage = "Bluetooth is disabled. Turn Bluetooth on and retry.",
                    recommendedAction = ProbeRecommendedAction.OPEN_BLUETOOTH_SETTINGS,
                ),
            )
        }
        val profile = AdapterProfiles.byId(candidate.profileId)
        // Proprietary profiles are rejected before any radio work and marked not retryable.
        if (profile.initStrategy == AdapterInitStrategy.UNSUPPORTED_PROPRIETARY) {
            throw AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.INIT,
                    userMessage = "Unsupported adapter profile: ${profile.displayName}",
                    technicalMessage = profile.userNote,
                    retryable = false,
                    recommendedAction = ProbeRecommendedAction.UNSUPPORTED,
                ),
            )
        }
        // Any discovery still running is stopped before connecting; Android advises this because
        // discovery slows connections.
        adapter.cancelDiscovery()
        // The identifier is used as a MAC address; an invalid one makes getRemoteDevice throw
        // outside the per-link handling.
        val device = adapter.getRemoteDevice(candidate.identifier)
        // With AUTO the plan follows the candidate's link, so DUAL or UNKNOWN tries Classic and
        // then BLE.
        val plan = resolveBluetoothLinkOrder(candidate.bluetoothLink, BluetoothLinkOverride.AUTO)
        val failures = mutableListOf<BluetoothLinkFailure>()

        for (link in plan) {
            val transport = try {
                openLink(context, device, link, profile)
            } catch (error: AdapterConnectionException) {
                // A cleanup or abort failure anywhere in the cause chain may leave a resource
                // held, so it propagates instead of moving on to the next link.
                if (error.hasRetainedCleanupFailure()) throw error
                failures += BluetoothLinkFailure(
                    link = link,
                    stage = error.probeResult.stage,
                    detail = error.probeResult.technicalMessage ?: error.probeResult.userMessage,
                )
                continue
            } catch (error: Exception) {
                if (error.hasRetainedCleanupFailure()) throw error
                // Unexpected errors are staged by link type: GATT for BLE, SOCKET otherwise.
                val stage = if (link == BluetoothLink.LE) ProbeStage.GATT else ProbeStage.SOCKET
                // With no message, the class's simple name is used, which can be empty.
                failures += BluetoothLinkFailure(link, stage, error.message ?: error::class.simpleName.orEmpty())
                continue
            }
            val identity = probeIdentityWithTimeout(
                transport = transport,
                timeoutMs = probeTimeoutMillis,
                owner = owner,
            )
            if (identity != null) {
                // On success the open transport goes to the caller without being released.
                return transport
            }
            try {
                // The failed link is released before the next one is tried, so two links are never
                // left open together.
                owner.release(transport)
            } catch (cleanupFailure: TransportCleanupException) {
                throw AdapterConnectionException(
                    ProbeResult.failure(
                        stage = ProbeStage.SOCKET,
                        userMessage = "Bluetooth cleanup remains unresolved. Disconnect before retrying.",
                    ),
                    cleanupFailure,
                )
            }
            // Even after a successful release, a worker still running from the probe stops the
            // walk.
            if (owner.hasUnfinishedWorkers()) {
                throw AdapterConnectionException(
                    ProbeResult.failure(
                        stage = ProbeStage.INIT,
                        userMessage = "Bluetooth IO is still stopping. Disconnect before retrying.",
                    ),
                    TransportCleanupException(
                        owner,
                        IOException("Identity probe left an unfinished physical worker"),
                    ),
                )
            }
            // Recorded as INIT, so the consolidated result reports INIT and the "did not answer
            // ELM327 commands" message.
            failures += BluetoothLinkFailure(
                link = link,
                stage = ProbeStage.INIT,
                detail = "opened but returned no ELM327 identity",
            )
        }

        // Reached only after every planned link has failed, because the loop otherwise returns or
        // throws.
        throw AdapterConnectionException(consolidateBluetoothFailure(plan, failures))
    }

    private fun openLink(
        context: Context,
        device: BluetoothDevice,
        link: BluetoothLink,
        profile: AdapterProfile,
    ): ObdTransport {
        return when (link) {
            BluetoothLink.CLASSIC -> BluetoothSocketObdTransport.connect(device)
            BluetoothLink.LE -> {
                // A profile with no GATT hints borrows the generic ELM327 hints.
                val hints = profile.bleGattHints.ifEmpty { AdapterProfiles.genericElm327.bleGattHints }
                BleObdTransport.connect(context, device, hints)
            }
            else -> throw AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.SOCKET,
                    userMessage = "Bluetooth link type could not be resolved for this adapter.",
                    technicalMessage = "Unresolved Bluetooth link: $link",
                    retryable = false,
                    recommendedAction = ProbeRecommendedAction.CHANGE_ADAPTER,
                ),
            )
        }
    }

    private fun Throwable.hasRetainedCleanupFailure(): Boolean {
        // Identity-based tracking stops the walk on a cyclic cause chain; if A causes B and B
        // causes A, it ends after two steps.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var error: Throwable? = this
        while (error != null && seen.add(error)) {
            if (error is TransportCleanupException || error is TransportAbortException) return true
            error = error.cause
        }
        return false
    }

    private fun probeIdentityWithTimeout(
        transport: ObdTransport,
        timeoutMs: Long,
        owner: TransportResourceOwner,
    ): String? {
        return try {
            // On timeout the transport is released to unblock the probe; the result is the
            // identity string or null.
            BlockingIoTimeout.run(
                label = "Bluetooth identity probe",
                timeoutMs = timeoutMs,
                closeOnTimeout = { owner.release(transport) },
            ) { AtInitSequence.probeAdapterIdentity(transport) }
        } catch (failure: TransportAbortException) {
            // A cleanly aborted probe counts as no identity; an interrupted or
            // cleanup-impaired probe is fatal.
            if (
                failure.operation.exited &&
                failure.abort.exited &&
                failure.abort.runCatching { value() }.isSuccess &&
                failure.cause !is InterruptedException
            ) {
                null
            } else {
                // The abort is kept as the cause, so hasRetainedCleanupFailure in connectOwned
                // detects it and rethrows.
                throw AdapterConnectionException(
                    ProbeResult.failure(
                        stage = ProbeStage.INIT,
                        userMessage = "Bluetooth identity probe was interrupted or its cleanup remains unresolved. Disconnect before retrying.",
                    ),
                    failure,
                )
            }
        }
    }

    private fun bondedCandidate(device: BluetoothDevice): AdapterCandidate? {
        // Bonded devices with no name are still listed, as "Unknown adapter".
        val name = device.name?.takeIf { it.isNotBlank() } ?: "Unknown adapter"
        val address = device.address ?: return null
        return AdapterCandidate(
            transportId = id,
            identifier = address,
            displayName = name,
            subtitle = address,
            profileId = AdapterProfiles.matchName(name).id,
            confidence = AdapterProfiles.confidenceFor(name),
            capabilities = AdapterProfiles.capabilitiesForName(name),
            bluetoothLink = bluetoothLinkFor(device.type),
        )
    }

    private fun activeClassicScan(context: Context, adapter: BluetoothAdapter): List<AdapterCandidate> {
        // The receiver runs on the main thread while this thread waits, so map access is
        // synchronized; putIfAbsent keeps the first sighting of each address.
        val discovered = linkedMapOf<String, AdapterCandidate>()
        // Only DISCOVERY_FINISHED releases the latch; otherwise the await returns after
        // classicScanMillis.
        val latch = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                        val candidate = classicCandidate(device) ?: return
                        synchronized(discovered) { discovered.putIfAbsent(candidate.identifier, candidate) }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> latch.countDown()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 and later take an explicit export flag; older versions use the
                // two-argument overload.
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, filter)
            }
            // If discovery fails to start, nothing is awaited and the map is returned as it
            // stands.
            if (adapter.startDiscovery()) {
                latch.await(classicScanMillis, TimeUnit.MILLISECONDS)
            }
            synchronized(discovered) { discovered.values.toList() }
        } catch (error: Exception) {
            // The interrupt flag is restored so callers still see the interruption, while the scan
            // itself returns empty.
            if (error is InterruptedException) Thread.currentThread().interrupt()
            emptyList()
        } finally {
            // Both calls are wrapped because either can throw, for example when registration never
            // happened.
            runCatching { adapter.cancelDiscovery() }
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    internal fun classicCandidate(device: BluetoothDevice): AdapterCandidate? {
        // Unlike bonded devices, unpaired devices with no name or with UNKNOWN confidence are
        // dropped.
        val name = device.name?.takeIf { it.isNotBlank() } ?: return null
        val confidence = AdapterProfiles.confidenceFor(name)
        if (confidence == AdapterConfidence.UNKNOWN) return null
        val address = device.address ?: return null
        return AdapterCandidate(
            transportId = id,
            identifier = address,
            displayName = name,
            subtitle = "${device.address} / ready to pair",
            profileId = AdapterProfiles.matchName(name).id,
            confidence = confidence,
            capabilities = AdapterProfiles.capabilitiesForName(name),
            bluetoothLink = bluetoothLinkFor(device.type),
        )
    }

    private fun activeLeScan(adapter: BluetoothAdapter): List<AdapterCandidate> {
        val scanner = adapter.bluetoothLeScanner ?: return emptyList()
        val discovered = linkedMapOf<String, AdapterCandidate>()
        val latch = CountDownLatch(1)
        // onScanResult never releases the latch, so a working scan always runs the full
        // scanMillis; only onScanFailed ends it early.
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                leCandidate(result)?.let { candidate ->
                    synchronized(discovered) { discovered.putIfAbsent(candidate.identifier, candidate) }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                latch.countDown()
            }
        }
        return try {
            scanner.startScan(callback)
            latch.await(scanMillis, TimeUnit.MILLISECONDS)
            scanner.stopScan(callback)
            synchronized(discovered) { discovered.values.toList() }
        } catch (error: Exception) {
            runCatching { scanner.stopScan(callback) }
            if (error is InterruptedException) Thread.currentThread().interrupt()
            emptyList()
        }
    }

    internal fun leCandidate(result: ScanResult): AdapterCandidate? {
        val device = result.device ?: return null
        // The advertised name takes precedence over the device's name; a result with neither is
        // dropped even if it advertises a known service.
        val name = result.scanRecord?.deviceName ?: device.name ?: return null
        val profile = AdapterProfiles.matchName(name)
        val confidence = AdapterProfiles.confidenceFor(name)
        // Each advertised service UUID is checked against every profile's GATT hint service UUIDs.
        val advertisesKnownService = result.scanRecord?.serviceUuids.orEmpty().any { uuid ->
            AdapterProfiles.all.any { candidateProfile ->
                candidateProfile.bleGattHints.any { it.serviceUuid == uuid.uuid }
            }
        }
        // A result is kept if either its name or one of its advertised services is recognised.
        if (confidence == AdapterConfidence.UNKNOWN && !advertisesKnownService) return null
        return AdapterCandidate(
            transportId = id,
            identifier = device.address,
            displayName = name,
            subtitle = buildString {
                append(device.address)
                // An RSSI of 0 is left out of the subtitle.
                if (result.rssi != 0) append(" / RSSI ${result.rssi}")
            },
            profileId = profile.id,
            confidence = if (advertisesKnownService && confidence == AdapterConfidence.UNKNOWN) AdapterConfidence.LOW else confidence,
            capabilities = AdapterProfiles.capabilitiesForName(name),
            bluetoothLink = BluetoothLink.LE,
        )
    }
}

/**
 * Map an Android Bluetooth device type to the bounded [BluetoothLink] enum.
 *
 * BluetoothDevice.DEVICE_TYPE_* : CLASSIC=1, LE=2, DUAL=3, UNKNOWN=0.
 * Anything unrecognised maps to [BluetoothLink.UNKNOWN].
 */
fun bluetoothLinkFor(deviceType: Int): BluetoothLink = when (deviceType) {
    1 -> BluetoothLink.CLASSIC
    2 -> BluetoothLink.LE
    3 -> BluetoothLink.DUAL
    else -> BluetoothLink.UNKNOWN
}
