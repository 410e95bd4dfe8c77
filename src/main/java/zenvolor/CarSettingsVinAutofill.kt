package zenvolor

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
    private val offline by lazy { CorgiOfflineVinDecoder(context) }
    private val profiles by lazy { VehicleProfileRepository(AppDatabase.getDb().vehicleProfileDao()) }
    val presenter = VinAutofillPresenter(
        { vin, year -> repository().lookup(vin.orEmpty(), year) },
        { vin, year -> repository().lookupUpdates(vin.orEmpty(), year) },
    )
    val conflicts = mutableStateOf(emptyList<VehicleProfileMerger.Conflict>())
    val showConsent = mutableStateOf(false)

    private val offlineOnly by lazy { decoding(enrichment = null) }
    private val withOnlineLookup by lazy { decoding(NhtsaVpicClient(KtorVinLookupTransport())) }

    private fun decoding(enrichment: NhtsaVpicClient?) = VinAutofillRepository(
        cacheDao = AppDatabase.getDb().vinLookupCacheDao(),
        client = offline,
        isOnline = { isOnline(context) },
        lookupRequiresNetwork = false,
        fieldSource = FieldSource.LocalVin,
        enrichmentClient = enrichment,
    )

    private fun repository() = if (VinAutofillConsent.isAccepted(context)) withOnlineLookup else offlineOnly

    fun onVinChange(value: String) {
        vin.value = value
        presenter.onVinChanged(value)
    }

    /** The first attempt asks for the lookup consent; confirming it runs the attempt. */
    fun attempt() {
        if (!VinAutofillConsent.isAccepted(context)) {
            showConsent.value = true
            return
        }
        val normalized = vin.value.trim().uppercase()
        scope.launch {
            attemptVinAutofill(presenter, normalized, VinDecoder.decode(normalized)?.modelYearResolution?.resolvedYearOrNull())
        }
    }

    fun confirm(resolutions: Map<String, Boolean>) {
        val patch = presenter.state.value.patch ?: return
        scope.launch { saveVinProfile(profiles, patch, resolutions, context, presenter, vin, conflicts) }
    }

    fun discard() {
        conflicts.value = emptyList()
        presenter.discard()
    }
}

@Composable
internal fun rememberCarSettingsVinAutofill(vin: MutableState<String>): CarSettingsVinAutofill {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    return remember { CarSettingsVinAutofill(context, scope, vin) }
}

@Composable
internal fun CarSettingsVinConsent(autofill: CarSettingsVinAutofill, context: Context = LocalContext.current) {
    if (!autofill.showConsent.value) return
    VinAutofillConsentDialog(
        onConfirm = {
            VinAutofillConsent.setAccepted(context)
            autofill.showConsent.value = false
            autofill.attempt()
        },
        onDismiss = { autofill.showConsent.value = false },
    )
}

@Suppress("DEPRECATION")
private fun isOnline(context: Context): Boolean =
    context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
