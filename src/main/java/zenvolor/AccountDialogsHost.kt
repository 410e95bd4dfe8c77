/*
 * Shows three settings dialogs, each while its flag in AccountDialogsState is true; each dialog's
 * onDismiss resets its own flag. The account dialog is drawn only while a process-wide account
 * runtime exists. The telemetry host reads the stored telemetry record and reads it again whenever
 * its revision counter changes. The update host creates its view model once and renders that
 * model's state flow, and the small top-level functions each forward a single call to the update
 * view model.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import zenvolor.account.AccountDialog
import zenvolor.account.AccountRuntimeHolder
import zenvolor.telemetry.InternalPilotConfig
import zenvolor.telemetry.PublicTelemetryConfig
import zenvolor.telemetry.TelemetryPrivacyDialog
import zenvolor.telemetry.TelemetryPrivacyUiState
import zenvolor.telemetry.TelemetryStateStore
import zenvolor.telemetry.UploadNetwork
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.update.AndroidUpdateInstaller
import zenvolor.update.KtorApkDownloader
import zenvolor.update.KtorUpdateManifestClient
import zenvolor.update.PackageManagerApkInspector
import zenvolor.update.UpdateCheckDialog
import zenvolor.update.UpdateCheckViewModel
import zenvolor.update.UpdateRepository
import zenvolor.update.manifest.UpdateManifestContract
import java.io.File

/**
 * What settings opens from its account section and its update entry: the account dialog on the
 * process's account runtime, the telemetry privacy dialog on the activity's telemetry binding and
 * the update check.
 */
internal class AccountDialogsState {
    /**
     * The flags are independent, so more than one dialog can be open at the same time.
     */
    val showAccount = mutableStateOf(false)
    val showTelemetryPrivacy = mutableStateOf(false)
    val showUpdateCheck = mutableStateOf(false)
}

/**
 * remember keeps the same instance across recompositions; the flags reset only when this call
 * leaves the composition.
 */
@Composable
internal fun rememberAccountDialogs(): AccountDialogsState = remember { AccountDialogsState() }

@Composable
internal fun AccountDialogsHost(dialogs: AccountDialogsState, commercialAccess: CommercialAccessPresentation) {
    if (dialogs.showAccount.value) {
        // When no runtime exists, the flag stays true but nothing is drawn until a runtime appears
        // or the flag is cleared.
        AccountRuntimeHolder.current()?.let { runtime ->
            AccountDialog(
                service = runtime.service,
                configuration = runtime.configuration,
                onDismiss = { dialogs.showAccount.value = false },
                commercialAccess = commercialAccess,
            )
        }
    }
    if (dialogs.showTelemetryPrivacy.value) {
        TelemetryPrivacyHost(onDismiss = { dialogs.showTelemetryPrivacy.value = false })
    }
    if (dialogs.showUpdateCheck.value) {
        UpdateCheckHost(onDismiss = { dialogs.showUpdateCheck.value = false })
    }
}

/**
 * Consent, deletion and the registration code go through the activity's telemetry binding; the
 * choices shown are the binding's state record. Without a binding (no reviewed registry) nothing
 * can be switched on.
 */
@Composable
private fun TelemetryPrivacyHost(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Non-null only when the context is MainActivity. A null binding leaves canEnable false and
    // passes null for the pilot registration and deletion actions.
    val binding = remember { (context as? MainActivity)?.telemetryBinding() }
    // Falls back to a store on the application context, so the current choices can be shown even
    // without a binding.
    val store = remember { binding?.installation?.store ?: TelemetryStateStore(context.applicationContext) }
    val publicConfig = remember { PublicTelemetryConfig.fromBuild() }
    val status = remember { mutableStateOf("") }
    val revision = remember { mutableIntStateOf(0) }
    val registrationCode = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on revision, so the record is read again only after the counter changes, for example
    // from 0 to 1 after saveUploadNetwork.
    val local = remember(revision.intValue) { store.read() }
    // A missing record reads as both opt-ins off and the ANY upload network; an empty status
    // string is shown as no message.
    TelemetryPrivacyDialog(
        state = TelemetryPrivacyUiState(
            normalSelected = local?.localNormalOptIn == true,
            enhancedSelected = local?.localEnhancedOptIn == true,
            canEnable = binding != null,
            publicNotice = publicConfig?.notice,
            pilotNotice = InternalPilotConfig.fromBuild()?.notice,
            pilotRegistrationFingerprint = registrationCode.value,
            statusMessage = status.value.ifEmpty { null },
            uploadNetwork = local?.uploadNetwork ?: UploadNetwork.ANY,
        ),
        onNormalChange = { normal -> binding?.let { scope.launch { updateNormalConsent(it, normal, status, revision) } } },
        onEnhancedChange = { enhanced -> binding?.let { scope.launch { updateEnhancedConsent(it, enhanced, status, revision) } } },
        onUploadNetworkChange = { SaveUploadNetwork(store, revision)(it) },
        onShowPilotRegistrationFingerprint = binding?.let { { scope.launch { fetchPilotRegistrationCode(it, registrationCode) } } },
        onPilotDeletion = binding?.let { { scope.launch { deleteTelemetry(it, status, revision) } } },
        onDismiss = onDismiss,
    )
}

/** Stores the upload network choice and has the dialog re-read the state record. */
internal fun saveUploadNetwork(store: TelemetryStateStore, revision: MutableIntState, network: UploadNetwork) {
    store.setUploadNetwork(network)
    // Bumped after the write, so the re-read keyed on revision sees the new network.
    revision.intValue += 1
}

@Composable
private fun UpdateCheckHost(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The factory runs only on first use for this view-model owner, so the installed version code
    // is read once and reused.
    val viewModel = viewModel {
        UpdateCheckViewModel(
            repository = UpdateRepository(KtorUpdateManifestClient(), UpdateManifestContract.PRODUCTION_MANIFEST_URL),
            installedVersionCode = installedVersionCode(context),
            downloader = KtorApkDownloader(),
            inspector = PackageManagerApkInspector(context.applicationContext),
            installer = AndroidUpdateInstaller(context.applicationContext),
            downloadDestination = { File(context.cacheDir, "update.apk") },
        )
    }
    // Each new uiState value recomposes the dialog.
    val state = viewModel.uiState.collectAsState()
    // On dismissal, the view model's dismiss runs before the host's flag is cleared.
    UpdateCheckDialog(
        uiState = state.value,
        onCheckNow = { CheckForUpdates(viewModel)() },
        onDismiss = { viewModel.dismiss(); onDismiss() },
        onInstallUpdate = { InstallUpdate(viewModel)() },
        onOpenUnknownSourcesSettings = { OpenUnknownSourcesSettings(viewModel)() },
        onRetryInstallLaunch = { RetryInstallLaunch(viewModel)() },
    )
}

/**
 * longVersionCode is available from API level 28 on.
 */
private fun installedVersionCode(context: Context): Long =
    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

/**
 * Like the three functions below, this forwards a single call to the update view model.
 */
internal fun checkForUpdates(viewModel: UpdateCheckViewModel) = viewModel.checkForUpdates()

internal fun installUpdate(viewModel: UpdateCheckViewModel) = viewModel.installUpdate()

internal fun openUnknownSourcesSettings(viewModel: UpdateCheckViewModel) = viewModel.openUnknownSourcesSettings()

internal fun retryInstallLaunch(viewModel: UpdateCheckViewModel) = viewModel.retryInstallLaunch()
