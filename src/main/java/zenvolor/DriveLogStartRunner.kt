/*
 * Gathers what a drive log needs at its start and hands it to the boundary transaction host.
 * invoke resolves an odometer reading, the canonical vehicle profile and its redacted snapshot,
 * and a scan duration estimate. It publishes the vehicle info to UI state, builds a
 * DriveLogStartConfig with app, phone, adapter, connection and sensor details, and calls start
 * with five callbacks. Those callbacks share two pieces of state with invoke: the Ref holding the
 * recording start time and the sessionJob variable. startDriveLogSession launches the countdown
 * coroutine and seeds the recording with unavailable sensors, recent diagnostic events and
 * connection evidence.
 */
package zenvolor

import android.os.Build

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile
import com.welrivex.dashobd.vehicle.profile.toLogSnapshot

import zenvolor.bt.AdapterCandidate
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionState
import zenvolor.build.BuildMetadataLoader
import zenvolor.build.displayValue
import zenvolor.diagnostic.DiagnosticEvidenceEvent
import zenvolor.drive.DriveLogBoundaryTransactionHost
import zenvolor.drive.DriveLogModuleScanSnapshot
import zenvolor.drive.DriveLogRecordingHolder
import zenvolor.drive.DriveLogScanPhase
import zenvolor.drive.DriveLogScanTimingStore
import zenvolor.drive.DriveLogSensorDefinition
import zenvolor.drive.DriveLogSnapshotSource
import zenvolor.drive.DriveLogStartConfig
import zenvolor.drive.toDriveLogEvidenceRecord
import zenvolor.drive.withObdOdometerIfEmpty
import zenvolor.garage.GarageRepository
import zenvolor.garage.GarageSlot
import zenvolor.obd.PidCatalogLoader
import zenvolor.obd.VehicleMileageReader
import zenvolor.report.DiagnosticEventLog
import zenvolor.report.DiagnosticPrivacy
import zenvolor.ui.drive.DriveLogVehicleInfo
import zenvolor.ui.state.ConfiguredSensorCapability
import zenvolor.ui.state.DashboardState
import zenvolor.ui.state.UiPreferences
import zenvolor.vehicle.VehicleDiagnosticEntryHost
import zenvolor.vehicle.VehicleProfileRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

/**
 * Compose State parameters are kept as holders rather than unwrapped values. The active garage
 * index, slots, unsupported commands and runtime identity or profile are therefore read when they
 * are used during invoke, not when the runner is built.
 */
internal class DriveLogStartRunner(
    private val info: DriveLogVehicleInfo,
    private val driveLogScanTimingStore: DriveLogScanTimingStore,
    private val diagnosticAdapterCandidate: AdapterCandidate?,
    private val buildMetadataLoader: BuildMetadataLoader,
    private val dashboardState: DashboardState,
    private val adapterTransportLabel: String?,
    private val diagnosticConnectionState: ConnectionState,
    private val uiPreferences: UiPreferences,
    private val driveLogBoundaryHost: DriveLogBoundaryTransactionHost,
    private val garageRepo: GarageRepository,
    private val garageActiveIndex: State<Int>,
    private val garageSlots: State<List<GarageSlot>>,
    private val vinProfileRepository: VehicleProfileRepository,
    private val driveLogVehicleInfoState: MutableState<DriveLogVehicleInfo>,
    private val configuredSensorCapabilities: Map<String, ConfiguredSensorCapability>,
    private val unsupportedCommands: State<Set<String>>,
    private val diagnosticEntryHost: VehicleDiagnosticEntryHost,
    private val currentRuntimeIdentity: State<VehicleIdentityState?>,
    private val currentRuntimeProfile: State<VehicleProfile>
) {
    /**
     * Whatever start does with the callbacks, the finally block cancels the sampling job when
     * invoke exits, whether normally, by exception or by cancellation. This keeps the countdown
     * coroutine from outliving this call.
     */
    suspend fun invoke(scope: CoroutineScope) {
        // Assigned only inside recordInitialArtifacts and null until then. Both cancel calls are
        // no-ops if start throws or never reaches that callback.
        var sessionJob: Job? = null
        try {
            // A prompted odometer value wins, so the OBD read is only considered when
            // info.odometerKm is null.
            val odometerKm = info.odometerKm ?: run {
                // The read is attempted only when the repository grants the claim. Otherwise the
                // run block yields null and the drive log starts without an odometer reading.
                if (!ConnectionRepositoryHolder.repository.claimAutomaticOdometerReadForDriveLog(false)) return@run null
                // Each command the reader issues goes over the shared connection. When the result
                // carries no mileage, mileageOrNull gives null and so do the kilometers.
                VehicleMileageReader.readOdometer { command ->
                    ConnectionRepositoryHolder.repository.sendCommand(command)
                }
                    .mileageOrNull()?.kilometers
            }
            // When info already had an odometer, odometerKm equals it, so the OBD value only
            // matters when the prompt was empty. withDecodedVin runs on the info that already
            // carries the odometer.
            val driveLogStartVehicleInfo = info.withObdOdometerIfEmpty(odometerKm).withDecodedVin()
            // Resolves the profile from the active garage slot and the VIN profile repository.
            // When this is null, the config below falls back to a vehicle snapshot built from the
            // prompt info alone.
            val driveLogStartCanonicalProfile = currentCanonicalProfileForDriveLog(
                garageRepo = garageRepo,
                garageActiveIndex = garageActiveIndex,
                garageSlots = garageSlots,
                vinProfileRepository = vinProfileRepository,
                vehicle = driveLogStartVehicleInfo
            )
            // The VIN reaches the snapshot only as the output of redactStableId. A null result
            // from that call is stored as an empty string rather than failing the snapshot.
            val driveLogStartProfileSnapshot = driveLogStartCanonicalProfile?.toLogSnapshot(
                vinHasher = { DiagnosticEvidenceEvent.redactStableId(it).orEmpty() }
            )
            // Scan duration estimates are keyed by adapter and vehicle identity.
            val driveLogScanTimingKey = driveLogScanTimingStore.timingKey(
                listOf(
                    diagnosticAdapterCandidate?.transportId,
                    diagnosticAdapterCandidate?.profileId,
                    diagnosticAdapterCandidate?.identifier,
                    driveLogStartProfileSnapshot?.profileId,
                    driveLogStartProfileSnapshot?.vinHash,
                    driveLogStartVehicleInfo.year,
                    driveLogStartVehicleInfo.make,
                    driveLogStartVehicleInfo.model,
                    driveLogStartVehicleInfo.engineDetail
                ).joinToString("|") { it ?: "" }
            )
            // Reads the estimate stored for this key by earlier recordCompletedScan calls, which
            // onCompleted feeds after each scan. Null fields become empty strings so every field
            // keeps its position. For example, with no adapter candidate and no profile, the key
            // text is five empty fields followed by year|make|model|engineDetail. Every such start
            // with the same four vehicle fields then shares one estimate.
            val driveLogScanEstimateMillis = driveLogScanTimingStore.estimateMillis(driveLogScanTimingKey)
            // Set before start is called, so observers of this state see the odometer-filled,
            // VIN-decoded info while the recording is being set up.
            driveLogVehicleInfoState.value = driveLogStartVehicleInfo
            // Stays 0 until onAdmitted sets it. The sampling session reads it through the Ref, so
            // it sees the time set after launch rather than the 0 captured here.
            val driveLogRecordingStartedAtMs = Ref.LongRef()
            // exposedSensors holds every assignable catalog PID plus any live row whose command is
            // not in the catalog. Both kinds get visibleOnDashboard set, and blank units become null.
            // extraPids lists catalog commands with no live row. For example,
            // catalog {010C, 010D} with live rows {010C, X1} gives a catalog of 010C, 010D and X1,
            // and the unpolled list [010D].
            val driveLogConfig = DriveLogStartConfig(
                vehicle = driveLogStartCanonicalProfile?.let { profile ->
                    DriveLogSnapshotSource.vehicleSnapshotFor(
                        profile = profile,
                        prompt = driveLogStartVehicleInfo
                    )
                } ?: driveLogStartVehicleInfo.toDriveLogVehicleSnapshot(),
                logSnapshot = driveLogStartProfileSnapshot,
                appInfo = mapOf(
                    "versionName" to "0.9.0.197",
                    "versionCode" to "197",
                    "buildType" to "release",
                    "buildDate" to buildMetadataLoader.load().displayValue()
                ),
                phoneInfo = mapOf(
                    "manufacturer" to Build.MANUFACTURER,
                    "brand" to Build.BRAND,
                    "model" to Build.MODEL,
                    "device" to Build.DEVICE,
                    "androidRelease" to Build.VERSION.RELEASE,
                    "sdk" to Build.VERSION.SDK_INT.toString(),
                    "securityPatch" to Build.VERSION.SECURITY_PATCH,
                    "supportedAbis" to Build.SUPPORTED_ABIS.joinToString(",")
                ),
                adapterInfo = diagnosticAdapterInfo(diagnosticAdapterCandidate, dashboardState)
                    .plus(adapterTransportLabel?.let { mapOf("transportLabel" to it) }.orEmpty())
                    .mapValues { (_, value) -> DiagnosticPrivacy.redact(value) },
                connectionInfo = diagnosticConnectionInfo(diagnosticConnectionState)
                    .mapValues { (_, value) -> DiagnosticPrivacy.redact(value) },
                exposedSensors = PidCatalogLoader.getAssignable()
                    .map { definition ->
                        DriveLogSensorDefinition(
                            command = definition.command,
                            name = definition.name,
                            unit = definition.unit.takeIf { it.isNotBlank() },
                            visibleOnDashboard = dashboardState.liveRows.any { row -> row.command == definition.command },
                            unavailableReason = configuredSensorCapabilities[definition.command]?.noSupportedSourceReason
                        )
                    }
                    .plus(
                        dashboardState.liveRows.filter { row ->
                            !PidCatalogLoader.getByCommand().containsKey(row.command)
                        }.map { row ->
                            DriveLogSensorDefinition(
                                command = row.command,
                                name = row.name,
                                unit = row.unit.takeIf { it.isNotBlank() },
                                visibleOnDashboard = true,
                                unavailableReason = configuredSensorCapabilities[row.command]?.noSupportedSourceReason
                            )
                        }
                    ),
                advertisedPids = ConnectionRepositoryHolder.repository.expectedPidCommands.value.sorted(),
                sensorCatalogVersion = PidCatalogLoader.getVersion(),
                visiblePids = dashboardState.liveRows.map { row -> row.command },
                extraPids = PidCatalogLoader.getAssignable()
                    .map { definition -> definition.command }
                    .filter { command -> dashboardState.liveRows.none { row -> row.command == command } },
                fastLoggingEnabled = uiPreferences.fastLoggingEnabled
            )
            // The callbacks run from inside start. recordInitialArtifacts stores the sampling job
            // so that both onCompleted and the finally block can cancel it. The scan
            // duration is measured from the snapshot's start time, or from the recording start
            // when that is absent. Evidence gathered during the scan is then copied into the
            // recording.
            driveLogBoundaryHost.start(
                config = driveLogConfig,
                onAdmitted = {
                    driveLogRecordingStartedAtMs.element = System.currentTimeMillis()
                },
                recordInitialArtifacts = {
                    sessionJob = startDriveLogSession(
                        scope = scope,
                        scanEstimateMillis = driveLogScanEstimateMillis,
                        startedAtMs = driveLogRecordingStartedAtMs
                    )
                },
                scan = {
                    scanAllCodesForDriveLog(
                        diagnosticEntryHost,
                        currentRuntimeIdentity,
                        currentRuntimeProfile,
                        DriveLogScanPhase.PRE
                    )
                },
                onCompleted = { scanSnapshot: DriveLogModuleScanSnapshot ->
                    sessionJob?.cancel()
                    val finishedAt = scanSnapshot.completedAtMs ?: System.currentTimeMillis()
                    val actualDuration = finishedAt - (scanSnapshot.startedAtMs ?: driveLogRecordingStartedAtMs.element)
                    driveLogScanTimingStore.recordCompletedScan(
                        key = driveLogScanTimingKey,
                        durationMillis = actualDuration,
                        status = scanSnapshot.status
                    )
                    ConnectionRepositoryHolder.evidenceSnapshot().forEach { event ->
                        DriveLogRecordingHolder.recordEvidence(event.toDriveLogEvidenceRecord())
                    }
                },
                isSessionStillActive = {
                    val state = ConnectionRepositoryHolder.repository.state.value
                    state is ConnectionState.Polling || state is ConnectionState.Connected
                }
            )
        } finally {
            // Covers exits where onCompleted never ran, such as an exception or cancellation
            // thrown out of start. Cancelling a job that is already cancelled or finished has no
            // effect, so running after onCompleted is harmless.
            sessionJob?.cancel()
        }
    }

    /**
     * Launches the countdown, then pushes a first batch of context into DriveLogRecordingHolder.
     * It relies on being called from recordInitialArtifacts, where the returned job is stored for
     * later cancellation.
     */
    private fun startDriveLogSession(
        scope: CoroutineScope,
        scanEstimateMillis: Long,
        startedAtMs: Ref.LongRef
    ): Job {
        // The job is a child of the caller's scope, so cancelling that scope also stops the
        // countdown. launch returns at once, so the seeding below may run while the countdown has
        // already begun.
        val sessionJob = scope.launch {
            // Receives the Ref itself rather than its current value, and the estimate found for
            // the timing key.
            runDriveLogCountdown(
                estimateMs = scanEstimateMillis,
                startedAtMs = startedAtMs
            )
        }
        // Reads unsupportedCommands at this moment only. Commands marked unsupported later are not
        // pushed by this method.
        DriveLogRecordingHolder.updateUnavailableSensors(unsupportedCommands.value)
        // Copies whatever the shared diagnostic event log holds as recent at session start into
        // the recording.
        DriveLogRecordingHolder.recordDiagnosticEvents(DiagnosticEventLog.recentEvents())
        // This is the copy taken before the scan finishes. onCompleted repeats the same loop over
        // the evidence snapshot after the scan.
        ConnectionRepositoryHolder.evidenceSnapshot().forEach { event ->
            DriveLogRecordingHolder.recordEvidence(event.toDriveLogEvidenceRecord())
        }
        // Returned to recordInitialArtifacts, which writes it into sessionJob so onCompleted and
        // the finally block can reach it.
        return sessionJob
    }
}
