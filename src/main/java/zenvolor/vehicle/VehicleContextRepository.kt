/*
 * Turns the live VIN and identity decision into one resolved vehicle context, and publishes it
 * both as a whole and as separate identity, profile and resolution flows. A preference listener
 * bumps a revision counter, and that counter is combined with the two live flows. So an override
 * edit forces a fresh resolution even when the VIN and decision are unchanged. The observation job
 * runs in the caller's scope until close unregisters the listener and cancels the job.
 */
package zenvolor.vehicle

import android.content.Context
import android.content.SharedPreferences
import com.welrivex.dashobd.diagnostics.VehicleProfileResolution
import com.welrivex.dashobd.diagnostics.resolveModulesVehicleProfile
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile
import com.welrivex.dashobd.vehicle.VehicleProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Resolves vehicle context from live-vehicle data, re-resolving whenever a
 * manual override preference changes, and projects the same immutable
 * context to every consumer.
 */
class VehicleContextRepository(
    context: Context,
    scope: CoroutineScope,
    liveVin: StateFlow<String>,
    liveIdentityDecision: StateFlow<VehicleIdentityDecision>,
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val vehicleProfileRepository = VehicleProfileRepository(appContext)

    /**
     * Only change events for the override keys in the companion matter here; their values are
     * never read in this class.
     */
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(VEHICLE_PREFS, Context.MODE_PRIVATE)
    /**
     * Used purely as a change signal. StateFlow drops equal values, so incrementing (0 to 1 to 2)
     * guarantees that each override edit produces a new emission.
     */
    private val overrideRevision = MutableStateFlow(0L)

    private val _identity = MutableStateFlow<VehicleIdentityState?>(null)
    val identity: StateFlow<VehicleIdentityState?> = _identity.asStateFlow()

    private val _profile = MutableStateFlow<VehicleProfile?>(null)
    val profile: StateFlow<VehicleProfile?> = _profile.asStateFlow()

    private val _profileResolution = MutableStateFlow<VehicleProfileResolution>(
        VehicleProfileResolution.Unavailable(emptyList()),
    )
    val profileResolution: StateFlow<VehicleProfileResolution> =
        _profileResolution.asStateFlow()

    /**
     * Holds an empty Unavailable resolution with null identity and profile until the first
     * resolution completes.
     */
    private val _context = MutableStateFlow(
        ResolvedVehicleContext(null, null, VehicleProfileResolution.Unavailable(emptyList())),
    )
    val context: StateFlow<ResolvedVehicleContext> = _context.asStateFlow()

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly, and an inline
     * lambda could be collected and stop firing. A null key, or any key outside the override set,
     * is ignored.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in VEHICLE_OVERRIDE_KEYS) overrideRevision.value++
        }

    init {
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * collectLatest cancels a resolution still in progress when newer inputs arrive, so only
     * results for the latest inputs are published.
     */
    private val observationJob: Job = scope.launch {
        // The revision value itself is discarded; it exists only to make combine emit again.
        combine(liveVin, liveIdentityDecision, overrideRevision) { vin, decision, _ ->
            vin to decision
        }.collectLatest { (vin, decision) ->
            val resolved = resolveModulesVehicleProfile(
                appContext,
                null,
                null,
                decision,
                vin,
                vehicleProfileRepository,
            )
            val resolvedContext = ResolvedVehicleContext(
                identity = resolved.identity,
                profile = resolved.profile,
                profileResolution = resolved.profileResolution,
            )
            // The whole context is published first and the split flows follow one by one. A
            // collector of a single split flow may briefly see it out of step with the others,
            // while context always carries a matching triple.
            _context.value = resolvedContext
            _profile.value = resolvedContext.profile
            _identity.value = resolvedContext.identity
            _profileResolution.value = resolvedContext.profileResolution
        }
    }

    /**
     * After close the flows keep their last values, and nothing re-resolves.
     */
    override fun close() {
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        observationJob.cancel()
    }

    private companion object {
        const val VEHICLE_PREFS = "zenvolor_vehicle_prefs"
        val VEHICLE_OVERRIDE_KEYS = setOf(
            "override_year", "override_make", "override_model", "override_trim", "override_engine",
        )
    }
}
