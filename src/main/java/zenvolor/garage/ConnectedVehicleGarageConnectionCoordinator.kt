/*
 * Publishes the connected vehicle's garage identity and forwards connection changes and prompt
 * actions to a save host, which owns the prompt. A live update turns the OBD identity state into
 * an identity with an embedded profile, publishes it, and then hands it to the host with the
 * session id. A dropped link clears the identity and notifies the host. Prompt actions pass
 * straight through, each tagged with the prompt the caller expects.
 */
package zenvolor.garage

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import com.welrivex.dashobd.obd.VinParser
import com.welrivex.dashobd.vehicle.VehicleFieldSource
import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import com.welrivex.dashobd.vehicle.profile.VinSource

/**
 * Wrapper for the connected save host. It derives the runtime garage identity from the connection
 * state and notifies the host immediately when the connection is no longer live.
 */
class ConnectedVehicleGarageConnectionCoordinator internal constructor(
    private val saveHost: ConnectedVehicleGarageSaveHost,
    private val nowUtc: () -> String = { Clock.System.now().toString() }
) {
    // Null while the link is down or the VIN is unusable; only observeConnection writes it.
    private val _runtimeVehicle = MutableStateFlow<ConnectedVehicleGarageIdentity?>(null)
    val runtimeVehicle: StateFlow<ConnectedVehicleGarageIdentity?> = _runtimeVehicle.asStateFlow()
    val prompt: StateFlow<ConnectedVehicleGaragePrompt?> = saveHost.prompt

    suspend fun observeConnection(
        sessionId: Long,
        isLive: Boolean,
        identity: VehicleIdentityState?
    ) {
        // Clears the identity before notifying the host, so no stale vehicle stays published
        // during onDisconnected.
        if (!isLive) {
            _runtimeVehicle.value = null
            saveHost.onDisconnected()
            return
        }
        // A null identity or invalid VIN still publishes and forwards a null runtime.
        val runtime = identity?.toConnectedGarageIdentity(nowUtc)
        _runtimeVehicle.value = runtime
        saveHost.onVehicleConnected(sessionId, runtime)
    }

    // The expectedPrompt default reads prompt.value at each call; the methods below work the same
    // way.
    fun decline(expectedPrompt: ConnectedVehicleGaragePrompt? = prompt.value) =
        saveHost.decline(expectedPrompt)

    suspend fun requestSave(
        expectedPrompt: ConnectedVehicleGaragePrompt? = prompt.value
    ) = saveHost.requestSave(expectedPrompt)

    suspend fun selectSlot(
        index: Int,
        expectedPrompt: ConnectedVehicleGaragePrompt? = prompt.value
    ) = saveHost.selectSlot(index, expectedPrompt)

    suspend fun confirmOverwrite(
        expectedPrompt: ConnectedVehicleGaragePrompt? = prompt.value
    ) = saveHost.confirmOverwrite(expectedPrompt)

    fun cancel(expectedPrompt: ConnectedVehicleGaragePrompt? = prompt.value) =
        saveHost.cancel(expectedPrompt)
}

/**
 * Returns null unless the VIN field holds a valid VIN after trimming and uppercasing.
 */
internal fun VehicleIdentityState.toConnectedGarageIdentity(
    nowUtc: () -> String,
): ConnectedVehicleGarageIdentity? {
    val normalizedVin = vinField.value
        ?.trim()
        ?.uppercase()
        ?.takeIf(VinParser::isValid)
        ?: return null
    // A value is kept only when its source counts as detected. Blank make, model, trim and engine
    // become null first, but the year is not blank-checked.
    val year = detectedValue(detectedYear, detectedYearSource)
    val make = detectedValue(detectedMake?.takeIf { it.isNotBlank() }, detectedMakeSource)
    val model = detectedValue(detectedModel?.takeIf { it.isNotBlank() }, detectedModelSource)
    val trim = detectedValue(detectedTrim?.takeIf { it.isNotBlank() }, detectedTrimSource)
    val engine = detectedValue(detectedEngine?.takeIf { it.isNotBlank() }, detectedEngineSource)
    // One timestamp serves both createdAt and updatedAt.
    val timestamp = nowUtc()
    val profile = VehicleProfile(
        profileId = connectedVehicleProfileId(normalizedVin),
        vin = normalizedVin,
        vinSource = VinSource.ObdMode09,
        year = year,
        make = make,
        model = model,
        trim = trim,
        engineModel = engine,
        fieldSources = buildMap {
            // Only OBD-VIN and VIN-decoder sources get an entry, so a kept value with another
            // source has none.
            detectedFieldSource(detectedYearSource)?.let { put("year", it) }
            detectedFieldSource(detectedMakeSource)?.let { put("make", it) }
            detectedFieldSource(detectedModelSource)?.let { put("model", it) }
            detectedFieldSource(detectedTrimSource)?.let { put("trim", it) }
            detectedFieldSource(detectedEngineSource)?.let { put("engineModel", it) }
        },
        createdAt = timestamp,
        updatedAt = timestamp,
    )
    return ConnectedVehicleGarageIdentity(
        vin = normalizedVin,
        year = year,
        make = make,
        model = model,
        trim = trim,
        engine = engine,
        profile = profile,
    )
}

// Values that are unavailable or manually overridden are not treated as detected.
private fun <T> detectedValue(value: T?, source: VehicleFieldSource): T? =
    value.takeIf { source != VehicleFieldSource.UNAVAILABLE && source != VehicleFieldSource.MANUAL_OVERRIDE }

/**
 * Every other source, including unavailable and manual override, gives null.
 */
private fun detectedFieldSource(source: VehicleFieldSource): FieldSource? = when (source) {
    VehicleFieldSource.MODE_09_VIN -> FieldSource.Obd
    VehicleFieldSource.VIN_DECODER -> FieldSource.LocalVin
    else -> null
}

/**
 * Depends on the VIN alone, e.g. 1HGCM82633A004352 gives veh_82633A004352; a VIN under 12
 * characters is used whole.
 */
private fun connectedVehicleProfileId(normalizedVin: String): String =
    "veh_${normalizedVin.takeLast(12)}"
