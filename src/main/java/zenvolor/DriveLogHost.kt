/*
 * Builds the dashboard's drive-log controller and the composable that remembers it, along with the
 * scan, profile and snapshot helpers that the start and stop paths use. rememberDriveLogHost
 * collects the recording holder's UI state, the detected identity and the VIN as Compose states.
 * It wraps them in derived states with fallbacks and creates one DriveLogHost per composition, and
 * it also runs the recent-drive effect, which works apart from the drive log. DriveLogHost turns
 * button actions into launches on the composition's coroutine scope and sets the holder's UI
 * state.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionState
import zenvolor.build.BuildMetadataLoader
import zenvolor.db.AppDatabase
import zenvolor.drive.DriveLogBoundaryTransactionHost
import zenvolor.drive.DriveLogModuleScanSnapshot
import zenvolor.drive.DriveLogModuleSnapshot
import zenvolor.drive.DriveLogRecordingHolder
import zenvolor.drive.DriveLogRecordingHolderTransactionPort
import zenvolor.drive.DriveLogScanPhase
import zenvolor.drive.DriveLogScanTimingStore
import zenvolor.drive.DriveLogSnapshotSource
import zenvolor.drive.DriveLogVehicleSnapshot
import zenvolor.drive.toDriveLogEvidenceRecord
import zenvolor.garage.GarageRepository
import zenvolor.garage.GarageSlot
import zenvolor.scanner.InstalledModuleScanExecutionResult
import zenvolor.ui.drive.DriveLogPhase
import zenvolor.ui.drive.DriveLogUiState
import zenvolor.ui.drive.DriveLogVehicleInfo
import zenvolor.ui.modules.ModuleActionSessionHost
import zenvolor.ui.modules.ModuleUiState
import zenvolor.ui.modules.ModulesViewModel
import zenvolor.ui.modules.moduleActionSession
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.DashboardState
import zenvolor.ui.state.UiPreferences
import zenvolor.vehicle.DriveLogDiagnosticScanPort
import zenvolor.vehicle.VehicleDiagnosticEntryContext
import zenvolor.vehicle.VehicleDiagnosticEntryContract
import zenvolor.vehicle.VehicleDiagnosticEntryHost
import zenvolor.vehicle.VehicleProfileRepository
import java.io.File
import java.util.UUID

/**
 * The dashboard's drive log: START LOG fills the vehicle prompt from the garage
 * (prefillDriveLogFromGarage) and opens it; its confirm starts the log through DriveLogStartRunner;
 * STOP/SAVE stops it through the boundary host with the closing scan (FinalizeActiveDriveLogScan);
 * MARK EVENT and SHARE go to the recording holder and its saved file. The recording's state is
 * DriveLogRecordingHolder's.
 */
internal class DriveLogHost(
    private val context: Context,
    private val scope: CoroutineScope,
    private val vehicleInfo: MutableState<DriveLogVehicleInfo>,
    private val carSettings: State<CarSettings>,
    private val identity: State<VehicleIdentityState>,
    private val profile: State<VehicleProfile>,
    private val sessionVin: State<String?>,
    val uiState: State<DriveLogUiState>,
) {
    /**
     * The gatekeeper is read once, when the host is constructed, so this repository keeps the one
     * it got.
     */
    private val garageRepo = GarageRepository(
        AppDatabase.getDb().garageSlotDao(), context.applicationContext, gatekeeper = AccountRuntimeHolder.gatekeeperOrFree()
    )
    /**
     * This is not a snapshot state: each read of value asks garageRepo for activeSlotIndex at that
     * moment, and Compose is not told when the index changes.
     */
    private val garageActiveIndex = object : State<Int> {
        override val value: Int get() = garageRepo.activeSlotIndex
    }
    /**
     * Empty until onAction loads the slots. confirm hands this same state to the start runner, so
     * the runner sees the slots from the last START LOG.
     */
    private val garageSlots = mutableStateOf(emptyList<GarageSlot>())
    /**
     * The generic profile here comes from the dashobd VehicleProfileRepository, a different class
     * from the zenvolor one used in confirm. One ModulesViewModel goes to both the entry host and
     * the scan port, so drive-log scans run through the view model that the host admits against.
     */
    private val entryHost = VehicleDiagnosticEntryContract(
        com.welrivex.dashobd.vehicle.VehicleProfileRepository(context).genericProfile
    ).let { contract ->
        val modules = ModulesViewModel(udsTransactionObserver = ConnectionRepositoryHolder.udsTransactionObserver())
        VehicleDiagnosticEntryHost(contract, modules, ModulesDriveLogScanPort(modules))
    }
    /**
     * Fast logging is passed as a lambda, so the host reads the holder's flag at each call instead
     * of once.
     */
    private val boundaryHost = DriveLogBoundaryTransactionHost(
        DriveLogRecordingHolderTransactionPort,
        isFastLoggingActive = { DriveLogRecordingHolder.isFastLoggingActive },
    )

    /** START LOG, or STOP/SAVE while recording. */
    fun onAction() {
        // One button serves both roles: in RECORDING it stops the log; in any other phase, PROMPT
        // included, it runs the prefill and opens the prompt again.
        if (uiState.value.phase == DriveLogPhase.RECORDING) {
            stop()
            return
        }
        scope.launch {
            // Slots are loaded before the prefill, so the active-slot lookup sees current data.
            // When no slot matches the active index, the active slot is null.
            garageSlots.value = garageRepo.getAllSlots()
            prefillDriveLogFromGarage(
                garageActiveSlot = garageSlots.value.firstOrNull { it.slotIndex == garageActiveIndex.value },
                garageRepo = garageRepo,
                garageContext = context,
                garageActiveIndex = garageActiveIndex,
                driveLogVehicleInfo = vehicleInfo,
                driveLogSessionVin = sessionVin,
                activeCarSettings = carSettings,
            )
            // The prompt is shown only after the prefill finishes, so it opens with the garage
            // values already in vehicleInfo.
            DriveLogRecordingHolder.setUiState(DriveLogUiState(phase = DriveLogPhase.PROMPT))
        }
    }

    fun confirm(
        info: DriveLogVehicleInfo,
        dashboardState: DashboardState,
        adapterTransportLabel: String?,
        preferences: UiPreferences,
        unsupportedCommands: Set<String>,
    ) {
        // The vehicle info and the idle phase are set before the launch, so the prompt closes at
        // once while the start runs later.
        vehicleInfo.value = info
        DriveLogRecordingHolder.setUiState(DriveLogUiState.idle())
        scope.launch {
            // Each start builds a new timing store, metadata loader and profile repository.
            // unsupportedCommands is wrapped in a fresh state, so changes the runner makes to it
            // stay in that state and never reach the caller's set. invoke(this) gives the runner
            // the launched coroutine's scope.
            DriveLogStartRunner(
                info = info,
                driveLogScanTimingStore = DriveLogScanTimingStore(context),
                diagnosticAdapterCandidate = null,
                buildMetadataLoader = BuildMetadataLoader { context.assets.open("build-metadata.properties") },
                dashboardState = dashboardState,
                adapterTransportLabel = adapterTransportLabel,
                diagnosticConnectionState = ConnectionRepositoryHolder.repository.state.value,
                uiPreferences = preferences,
                driveLogBoundaryHost = boundaryHost,
                garageRepo = garageRepo,
                garageActiveIndex = garageActiveIndex,
                garageSlots = garageSlots,
                vinProfileRepository = VehicleProfileRepository(AppDatabase.getDb().vehicleProfileDao()),
                driveLogVehicleInfoState = vehicleInfo,
                configuredSensorCapabilities = emptyMap(),
                unsupportedCommands = mutableStateOf(unsupportedCommands),
                diagnosticEntryHost = entryHost,
                currentRuntimeIdentity = identity,
                currentRuntimeProfile = profile,
            ).invoke(this)
        }
    }

    /**
     * Clears the prompt without touching vehicleInfo, so its values remain for the next prefill.
     */
    fun dismiss() = DriveLogRecordingHolder.setUiState(DriveLogUiState.idle())

    fun mark() {
        // Writes a bookmark directly to the recording holder; nothing here checks the phase first.
        DriveLogRecordingHolder.recordBookmark()
    }

    fun stop() {
        scope.launch {
            // endedAtMs is taken when the coroutine runs, not at the tap. The scan lambda builds a
            // new FinalizeActiveDriveLogScan for each call, and recordPostArtifacts copies each
            // evidence event from the connection into the recording. The order in which these run
            // is decided by the boundary host.
            boundaryHost.stop(
                endedAtMs = System.currentTimeMillis(),
                scan = { FinalizeActiveDriveLogScan(entryHost, identity, profile)() },
                recordPostArtifacts = {
                    ConnectionRepositoryHolder.evidenceSnapshot().forEach { event ->
                        DriveLogRecordingHolder.recordEvidence(event.toDriveLogEvidenceRecord())
                    }
                },
            )
        }
    }

    fun share() {
        // With no saved path, nothing is shared.
        val path = uiState.value.savedPath ?: return
        context.shareFile(File(path), "application/zip", "ZenvoLor drive log", "Share drive log")
    }
}

@Composable
internal fun rememberDriveLogHost(
    vehicleInfo: MutableState<DriveLogVehicleInfo>,
    carSettings: State<CarSettings>,
): DriveLogHost {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These collectAsState calls sit outside remember, so the host keeps these State objects and
    // reads their current values later.
    val uiState = DriveLogRecordingHolder.uiState.collectAsState()
    val detectedIdentity = ConnectionRepositoryHolder.vehicleContext.identity.collectAsState()
    val vin = ConnectionRepositoryHolder.repository.vin.collectAsState()
    RecentDriveSessionEffect()
    // Remembered without keys: the host is created once, with the first context, scope,
    // vehicleInfo and carSettings. Passing different objects later does not rebuild it.
    return remember {
        val genericProfile = com.welrivex.dashobd.vehicle.VehicleProfileRepository(context).genericProfile
        // A null detection becomes UnknownDriveLogIdentity, so identity.value is never null; the
        // profile falls back to the generic profile when no profile is selected. sessionVin turns
        // a blank VIN into null.
        val identity = derivedStateOf { detectedIdentity.value ?: UnknownDriveLogIdentity }
        DriveLogHost(
            context = context,
            scope = scope,
            vehicleInfo = vehicleInfo,
            carSettings = carSettings,
            identity = identity,
            profile = derivedStateOf { identity.value.selectedProfile ?: genericProfile },
            sessionVin = derivedStateOf { vin.value.takeUnless { it.isBlank() } },
            uiState = uiState,
        )
    }
}

/**
 * The live connection's recent-drive record: opened when the adapter connects (refused without the
 * tier), fed each fresh set of live values, closed when the connection ends.
 */
@Composable
private fun RecentDriveSessionEffect() {
    val repository = ConnectionRepositoryHolder.repository
    val state = repository.state.collectAsState().value
    val liveValues = repository.liveValues.collectAsState()
    // The session id is kept only while the state is Connected or Polling. Going from Connected to
    // Polling keeps the same id and the same effect, while any other state gives null.
    val connected = state == ConnectionState.Connected || state == ConnectionState.Polling
    val session = repository.sessionState.collectAsState().value.connectionSessionId.takeIf { connected }
    // A changed key cancels the previous effect, and the cancellation runs its finally block,
    // which closes that session. A null key opens nothing.
    LaunchedEffect(session) {
        if (session == null) return@LaunchedEffect
        // The recent-drive record gets a new random id, separate from the connection's session id.
        val id = UUID.randomUUID().toString()
        startRecentDriveSession(id)
        try {
            // snapshotFlow emits when liveValues changes, and collect never finishes on its own,
            // so the effect lives until it is cancelled. recordFreshLiveValues receives the state
            // itself, not the value that was emitted.
            snapshotFlow { liveValues.value }.collect { recordFreshLiveValues(id, liveValues) }
        } finally {
            // NonCancellable lets the suspending close finish even though the coroutine is already
            // cancelled.
            withContext(NonCancellable) { closeRecentDriveSession(id) }
        }
    }
}

/**
 * Every field is null. It serves as the identity while none has been detected.
 */
private val UnknownDriveLogIdentity = VehicleIdentityState(vin = null, detectedYear = null, detectedMake = null, selectedProfile = null)

/**
 * A drive log's module scan, as the MODULES scan runs it: the connection borrowed through
 * ModuleActionHost and the modules read by the view model the entry host bound the admitted
 * context to. No borrowed session gives "no_active_session".
 */
internal class ModulesDriveLogScanPort(private val model: ModulesViewModel) : DriveLogDiagnosticScanPort {
    override suspend fun scan(phase: DriveLogScanPhase, context: VehicleDiagnosticEntryContext): DriveLogModuleScanSnapshot {
        // When the borrow is refused, execute's block does not run and this default status is
        // returned. startedAtMs is taken before admission.
        var snapshot = DriveLogModuleScanSnapshot(phase, "no_active_session", startedAtMs = System.currentTimeMillis())
        // Admission happens before the connection is borrowed, and its result is passed on to
        // scanModulesAwaiting.
        val admission = model.admit()
        ModuleActionSessionHost<ActiveDiagnosticBorrow>(
            operationIdFactory = { ConnectionRepositoryHolder.beginOperation("drive-log-scan") },
            borrower = ModuleActionHost,
            sessionFactory = { borrow, operationId -> moduleActionSession(borrow, operationId, context.profile) },
        ).execute(onRefused = {}) { session ->
            snapshot = when (val result = model.scanModulesAwaiting(session, ConnectionRepositoryHolder.repository.dtcCodes.value, admission)) {
                is InstalledModuleScanExecutionResult.Published ->
                    snapshot.copy(status = "complete", modules = result.state.modules.map { it.toDriveLogModuleSnapshot() })
                else -> snapshot.copy(status = "failed", error = result.toString())
            }
        }
        // The completion time is stamped in every case, refused scans included.
        return snapshot.copy(completedAtMs = System.currentTimeMillis())
    }
}

/**
 * A module counts as verified when its UI state has no error.
 */
private fun ModuleUiState.toDriveLogModuleSnapshot() = DriveLogModuleSnapshot(
    moduleId = module.id,
    verified = error == null,
    confirmedCodes = dtcCodes,
    pendingCodes = pendingDtcCodes,
    permanentCodes = permanentDtcCodes,
)

/** The phase picks the entry host's pre- or post-drive entry. */
internal suspend fun scanAllCodesForDriveLog(
    host: VehicleDiagnosticEntryHost,
    identity: State<VehicleIdentityState?>,
    profile: State<VehicleProfile?>,
    phase: DriveLogScanPhase,
): DriveLogModuleScanSnapshot = when (phase) {
    // The identity and profile are passed as they are read at this moment. Later changes do not
    // reach a scan that is already running.
    DriveLogScanPhase.PRE -> host.preDrive(identity.value, profile.value)
    DriveLogScanPhase.POST -> host.postDrive(identity.value, profile.value)
}

/** The stored profile for the drive's VIN, else the active garage slot's (DriveLogSnapshotSource.resolveProfile). */
internal suspend fun currentCanonicalProfileForDriveLog(
    garageRepo: GarageRepository,
    garageActiveIndex: State<Int>,
    garageSlots: State<List<GarageSlot>>,
    vinProfileRepository: VehicleProfileRepository,
    vehicle: DriveLogVehicleInfo,
): com.welrivex.dashobd.vehicle.profile.VehicleProfile? = DriveLogSnapshotSource.resolveProfile(
    promptVin = vehicle.vin,
    slotProfile = garageSlots.value.firstOrNull { it.slotIndex == garageActiveIndex.value }
        ?.let { garageRepo.decodeSnapshot(it).vehicleProfile },
    byVin = { vinProfileRepository.getByVin(it) },
)

/** The prompt's vehicle as the log records it when no profile resolves. */
internal fun DriveLogVehicleInfo.toDriveLogVehicleSnapshot() = DriveLogVehicleSnapshot(
    vin = vin,
    year = year,
    make = make,
    model = model,
    trim = trim,
    fuelType = fuelType?.label,
    engineType = engineLayout?.label,
    engineDetail = engineDetail,
    odometerKm = odometerKm,
)
