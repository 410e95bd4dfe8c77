/*
 * Ties the car-settings VIN field to its autofill flow. CarSettingsVinAutofill holds the
 * presenter, consent flag, conflicts and view state. Each user action goes through a forwarder
 * object to a top-level function here, which reads or writes those same states. The presenter's
 * lookups choose between an offline-only and an online-enriched repository on every call, based on
 * stored consent. rememberCarSettingsVinAutofill must assign viewState before confirm can run.
 */
@file:Suppress("UNCHECKED_CAST")

package zenvolor

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.welrivex.dashobd.vehicle.VinDecoder
import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.resolvedYearOrNull
import com.welrivex.dashobd.vin.NhtsaVpicClient
import com.welrivex.dashobd.vin.VehicleProfileMerger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zenvolor.db.AppDatabase
import zenvolor.ui.vin.VinAutofillConsentDialog
import zenvolor.ui.vin.VinAutofillPresenter
import zenvolor.ui.vin.VinAutofillViewState
import zenvolor.vehicle.VehicleProfileRepository
import zenvolor.vin.CorgiOfflineVinDecoder
import zenvolor.vin.KtorVinLookupTransport
import zenvolor.vin.VinAutofillConsent
import zenvolor.vin.VinAutofillRepository

/**
 * VIN autofill of the car settings: the VIN decodes offline from the bundled vPIC data, and once
 * the user has accepted the lookup consent, U.S. VINs are also looked up at NHTSA vPIC.
 */
internal class CarSettingsVinAutofill(
    private val context: Context,
    private val scope: CoroutineScope,
    val vin: MutableState<String>,
) {
    /**
     * Lazy, so the bundled decoder is built on the first lookup. Both repositories share this one
     * instance.
     */
    private val offline by lazy { CorgiOfflineVinDecoder(context) }
    /**
     * The database-backed repository is built on the first confirm only.
     */
    private val profiles by lazy { VehicleProfileRepository(AppDatabase.getDb().vehicleProfileDao()) }
    /**
     * Both lambdas call repository() on every lookup, so accepting consent switches later lookups
     * to the online path without rebuilding the presenter. A null VIN is looked up as an empty
     * string.
     */
    val presenter = VinAutofillPresenter(
        { vin, year -> repository().lookup(vin.orEmpty(), year) },
        { vin, year -> repository().lookupUpdates(vin.orEmpty(), year) },
    )
    /**
     * Reassigned on every composition by rememberCarSettingsVinAutofill. Calling confirm before
     * the first assignment throws UninitializedPropertyAccessException.
     */
    lateinit var viewState: State<VinAutofillViewState>
    /**
     * Filled by saveVinProfile after a confirm and emptied by discard.
     */
    val conflicts = mutableStateOf(emptyList<VehicleProfileMerger.Conflict>())
    /**
     * Set when an attempt finds no consent; CarSettingsVinConsent reads it to show the dialog.
     */
    val showConsent = mutableStateOf(false)

    /**
     * Each variant is built at most once, on the first lookup that selects it.
     */
    private val offlineOnly by lazy { decoding(enrichment = null) }
    /**
     * Identical to the offline variant except for an NHTSA vPIC client, used for enrichment over
     * the Ktor transport.
     */
    private val withOnlineLookup by lazy { decoding(NhtsaVpicClient(KtorVinLookupTransport())) }

    /**
     * The offline decoder is the primary client, so lookups do not require network. isOnline is
     * checked on each call.
     */
    private fun decoding(enrichment: NhtsaVpicClient?) = VinAutofillRepository(
        cacheDao = AppDatabase.getDb().vinLookupCacheDao(),
        client = offline,
        isOnline = { isOnline(context) },
        lookupRequiresNetwork = false,
        fieldSource = FieldSource.LocalVin,
        enrichmentClient = enrichment,
    )

    /**
     * Consent is read from storage on every call, not cached here.
     */
    private fun repository() = if (VinAutofillConsent.isAccepted(context)) withOnlineLookup else offlineOnly

    // Each action runs through its MainActivity forwarder.
    fun onVinChange(value: String) {
        ChangeCarSettingsVin.create(presenter, vin)(value)
    }

    fun attempt() {
        // The VIN state fills state0 and showConsent fills state1, matching
        // attemptCarSettingsAutofill.
        AttemptCarSettingsAutofill.create(context, scope, vin, presenter, showConsent)()
    }

    fun confirm(resolutions: Map<String, Boolean>) {
        // Passes the view state, so viewState must already be set.
        ConfirmCarSettingsAutofill.create(scope, viewState, profiles, context, presenter, vin, conflicts)(resolutions)
    }

    fun discard() {
        DiscardCarSettingsAutofill.create(presenter, conflicts)()
    }
}

/** VIN field change: the presenter is Ready once the VIN is valid. */
internal fun changeCarSettingsVin(presenter: VinAutofillPresenter, vin: MutableState<*>, value: String) {
    (vin as MutableState<String>).value = value
    // The field's state is written before the presenter is notified.
    presenter.onVinChanged(value)
}

/** Attempt Autofill: the first attempt asks for the lookup consent; confirming it runs the attempt. */
internal fun attemptCarSettingsAutofill(
    context: Context,
    scope: CoroutineScope,
    vin: MutableState<*>,
    presenter: VinAutofillPresenter,
    showConsent: MutableState<*>,
) {
    // Without consent, the attempt only raises the dialog. The dialog's confirm stores consent and
    // calls attempt again.
    if (!VinAutofillConsent.isAccepted(context)) {
        (showConsent as MutableState<Boolean>).value = true
        return
    }
    // For example, " abc123 " becomes "ABC123" before both the decode and the lookup.
    val normalized = (vin.value as String).trim().uppercase()
    scope.launch {
        // The year comes from a local decode. It is null when the VIN does not decode or its model
        // year is unresolved, and the lookup still runs in that case.
        attemptVinAutofill(presenter, normalized, VinDecoder.decode(normalized)?.modelYearResolution?.resolvedYearOrNull())
    }
}

/** Confirm: the decoded patch goes into the VIN's vehicle profile and the vehicle override. */
internal fun confirmCarSettingsAutofill(
    scope: CoroutineScope,
    state: State<*>,
    profiles: VehicleProfileRepository,
    context: Context,
    presenter: VinAutofillPresenter,
    vin: MutableState<*>,
    conflicts: MutableState<*>,
    resolutions: Map<*, *>,
) {
    // With no patch in the current view state, nothing is saved and no coroutine is launched.
    val patch = (state.value as VinAutofillViewState).patch ?: return
    scope.launch {
        // The casts are unchecked: resolutions must map String to Boolean, and the states must
        // hold a String and a conflict list.
        saveVinProfile(
            profiles,
            patch,
            resolutions as Map<String, Boolean>,
            context,
            presenter,
            vin as MutableState<String>,
            conflicts as MutableState<List<VehicleProfileMerger.Conflict>>,
        )
    }
}

/** Discard: drops the conflicts and returns the presenter to Ready. */
internal fun discardCarSettingsAutofill(presenter: VinAutofillPresenter, conflicts: MutableState<*>) {
    (conflicts as MutableState<List<VehicleProfileMerger.Conflict>>).value = emptyList()
    // The conflicts are emptied before the presenter is reset.
    presenter.discard()
}

@Composable
internal fun rememberCarSettingsVinAutofill(vin: MutableState<String>): CarSettingsVinAutofill {
    // The application context outlives the activity. The instance and its lazy members keep
    // holding it.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the vin state passed on the first composition stays the one the
    // instance writes.
    val autofill = remember { CarSettingsVinAutofill(context, scope, vin) }
    // collectAsState hands back its remembered State, so each reassignment points at the
    // presenter's current flow value.
    autofill.viewState = autofill.presenter.state.collectAsState()
    return autofill
}

@Composable
internal fun CarSettingsVinConsent(autofill: CarSettingsVinAutofill, context: Context = LocalContext.current) {
    // Nothing is composed while the flag is false.
    if (!autofill.showConsent.value) return
    // Consent is stored and the dialog hidden before attempt runs, so that attempt passes the
    // consent check and starts the lookup.
    VinAutofillConsentDialog(
        onConfirm = {
            VinAutofillConsent.setAccepted(context)
            autofill.showConsent.value = false
            autofill.attempt()
        },
        onDismiss = { autofill.showConsent.value = false },
    )
}

/**
 * A missing connectivity service or no active network both count as offline.
 */
@Suppress("DEPRECATION")
private fun isOnline(context: Context): Boolean =
    context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
