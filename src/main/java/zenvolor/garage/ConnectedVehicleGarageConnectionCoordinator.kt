package zenvolor.garage

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * Wrapper for the connected save host. It derives the runtime garage identity from the connection
 * state and notifies the host immediately when the connection is no longer live.
 */
class ConnectedVehicleGarageConnectionCoordinator(
    private val saveHost: ConnectedVehicleGarageSaveHost,
    private val nowUtc: () -> String = { Clock.System.now().toString() }
) {
    private val _runtimeVehicle = MutableStateFlow<ConnectedVehicleGarageIdentity?>(null)
    val runtimeVehicle: StateFlow<ConnectedVehicleGarageIdentity?> = _runtimeVehicle.asStateFlow()
    val prompt: StateFlow<ConnectedVehicleGaragePrompt> = saveHost.prompt

    suspend fun observeConnection(
        sessionId: Long,
        isLive: Boolean,
        identity: VehicleIdentityState?
    ) {
        // The identity is cleared before the host is told, so anything reading runtimeVehicle
        // during onDisconnected already sees null.
        if (!isLive) {
            _runtimeVehicle.value = null
            saveHost.onDisconnected()
            return
        }
        // A live connection with no identity yet still notifies the host, passing a null runtime.
        val runtime = identity?.toConnectedGarageIdentity(nowUtc)
        _runtimeVehicle.value = runtime
        saveHost.onVehicleConnected(sessionId, runtime)
    }

    // Each action's default prompt is read at call time, and the host receives it as the expected
    // prompt.
    fun decline(expectedPrompt: ConnectedVehicleGaragePrompt = prompt.value) =
        saveHost.decline(expectedPrompt)

    suspend fun requestSave(
        expectedPrompt: ConnectedVehicleGaragePrompt = prompt.value
    ) = saveHost.requestSave(expectedPrompt)

    suspend fun selectSlot(
        index: Int,
        expectedPrompt: ConnectedVehicleGaragePrompt = prompt.value
    ) = saveHost.selectSlot(index, expectedPrompt)

    suspend fun confirmOverwrite(
        expectedPrompt: ConnectedVehicleGaragePrompt = prompt.value
    ) = saveHost.confirmOverwrite(expectedPrompt)

    fun cancel(expectedPrompt: ConnectedVehicleGaragePrompt = prompt.value) =
        saveHost.cancel(expectedPrompt)
}
