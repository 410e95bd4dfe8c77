/*
 * Connects the app's single activity to process-wide singletons and draws the Compose UI. In
 * onCreate it binds a telemetry runtime and starts a coordinator. That coordinator reads vehicle
 * identities from the connection repository, checks them against stored vehicle profiles and
 * writes each resolution back to the same repository. The screen then goes edge-to-edge, stays on,
 * and shows the main navigation built from a remembered live-adapter state. A foreground
 * credential binding exists only between onStart and onStop. The internal observe methods pass
 * calls to the telemetry binding and do nothing while it is null, which is before onCreate and
 * after onDestroy.
 */
package zenvolor

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.db.AppDatabase
import zenvolor.telemetry.TelemetryRuntimeBinding
import zenvolor.telemetry.TelemetryRuntimeHolder
import zenvolor.ui.modules.ModuleUiState
import zenvolor.vehicle.ConnectionVehicleIdentityCoordinator
import zenvolor.vehicle.VehicleProfileRepository

class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate and closed and cleared in onDestroy. While it is null, every forwarding
     * method below does nothing.
     */
    private var telemetryRuntimeBinding: TelemetryRuntimeBinding? = null
    private var connectionVehicleIdentityCoordinator: ConnectionVehicleIdentityCoordinator? = null
    /**
     * Non-null only between onStart and onStop, and only when an account runtime with a credential
     * service exists.
     */
    private var foregroundCredentialBinding: AutoCloseable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val connectionRepository = ConnectionRepositoryHolder.repository
        telemetryRuntimeBinding = TelemetryRuntimeHolder.bind(this, connectionRepository)
        // The coordinator starts right away through also. It runs in lifecycleScope, so its
        // coroutines are cancelled when the activity is destroyed. It is closed in onDestroy as
        // well.
        connectionVehicleIdentityCoordinator = ConnectionVehicleIdentityCoordinator(
            scope = lifecycleScope,
            sources = connectionRepository.vehicleIdentitySource,
            vehicleProfiles = VehicleProfileRepository(
                AppDatabase.getDb().vehicleProfileDao()
            ),
            applyResolution = connectionRepository::applyConnectionIdentityResolution
        ).also(ConnectionVehicleIdentityCoordinator::start)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            // The adapter state is remembered across recompositions, and its fields and callbacks
            // go straight to the navigation. Opening performance only sets a flag on the same
            // panel object that is passed to LiveAdapterDialogs.
            val adapter = rememberLiveAdapterView()
            ZenvoLorMainNavigation(
                liveDashboardState = adapter.dashboardState,
                adapterDiscoveryComplete = adapter.adapterDiscoveryComplete,
                needsBluetoothPermission = adapter.needsBluetoothPermission,
                detectedAdapterCount = adapter.detectedAdapterCount,
                adapterTransportLabel = adapter.adapterTransportLabel,
                adapterVoltage = adapter.adapterVoltage,
                vehicleVoltage = adapter.vehicleVoltage,
                onAdapterAction = adapter::onAdapterAction,
                onChangeAdapter = adapter::onChangeAdapter,
                onOpenAdapterPerformance = { adapter.panel.showPerformance.value = true },
                adapterDialogs = { LiveAdapterDialogs(adapter.panel) },
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Any binding left from an earlier start is closed before it is replaced, so repeated
        // starts never leave two bindings open. If there is no account runtime or no service, the
        // field becomes null.
        foregroundCredentialBinding?.close()
        foregroundCredentialBinding = AccountRuntimeHolder.current()?.foregroundGoogleCredentialService?.bind(this)
    }

    internal fun observeTelemetryVehicle(profile: VehicleProfile?) {
        telemetryRuntimeBinding?.observeVehicle(profile)
    }

    internal fun observeTelemetryModuleScan(row: ModuleUiState, profile: VehicleProfile?) {
        telemetryRuntimeBinding?.observeModuleScan(row, profile)
    }

    internal fun observeTelemetryService(
        moduleRoute: String?,
        profile: VehicleProfile?,
        operationId: Int,
        state: String,
        result: String,
        durationMs: Long
    ) {
        telemetryRuntimeBinding?.observeService(
            moduleRoute,
            profile,
            operationId,
            state,
            result,
            durationMs
        )
    }

    internal fun onLocalTelemetryAuthorityChanged() {
        telemetryRuntimeBinding?.localAuthorityChanged()
    }

    internal fun telemetryBinding(): TelemetryRuntimeBinding? = telemetryRuntimeBinding

    /**
     * The upload is requested while the telemetry binding is still open, before super.onStop. The
     * credential binding is dropped each time the activity leaves the foreground.
     */
    override fun onStop() {
        telemetryRuntimeBinding?.let { runtimeBinding ->
            runtimeBinding.requestUpload()
        }
        foregroundCredentialBinding?.close()
        foregroundCredentialBinding = null
        super.onStop()
    }

    override fun onDestroy() {
        // Each resource is closed and then set to null, so a repeated onDestroy or a late
        // forwarding call finds nothing to act on.
        telemetryRuntimeBinding?.close()
        telemetryRuntimeBinding = null
        foregroundCredentialBinding?.close()
        foregroundCredentialBinding = null
        connectionVehicleIdentityCoordinator?.close()
        connectionVehicleIdentityCoordinator = null
        super.onDestroy()
    }
}
