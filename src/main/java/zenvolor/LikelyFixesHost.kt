/*
 * Turns the live connection's stored diagnostic codes into the dashboard's likely-fix rows. The
 * repository's flows are collected as Compose state, so any change to codes, session or vehicle
 * restarts the analysis effect, and the result lands in one remembered list that the panel reads.
 */
package zenvolor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.reasoning.LikelyFixRecommendation
import zenvolor.reasoning.LikelyFixServiceHolder
import zenvolor.reasoning.ReasoningEffectInput
import zenvolor.reasoning.RecurringDtcTrackerHolder
import zenvolor.ui.dashboard.LikelyFixUiItem
import zenvolor.vehicle.VehicleIdentityDecision

/**
 * The dashboard's likely fixes (LIVE): the live session's stored codes are recorded and analyzed
 * once per session, code list and vehicle (ReasoningEffectInput); the panel shows the published
 * recommendations, else the vehicle's stored history.
 */
@Composable
internal fun rememberLikelyFixItems(): State<List<LikelyFixUiItem>> {
    // The connection repository is read from the holder on each composition, not captured once.
    val repository = ConnectionRepositoryHolder.repository
    val codes = repository.dtcCodes.collectAsState().value
    val session = repository.sessionState.collectAsState().value.connectionSessionId
    // A confirmed or user-supplied identity supplies its profile id; any other decision falls back
    // to the repository's vehicle key, which may be null.
    val vehicle = when (val decision = repository.vehicleIdentityDecision.collectAsState().value) {
        is VehicleIdentityDecision.Confirmed -> decision.profileId
        is VehicleIdentityDecision.UserSupplied -> decision.profileId
        else -> repository.vehicleKey.collectAsState().value
    }
    // Starts empty and keeps the last published rows across recompositions and effect restarts.
    val items = remember { mutableStateOf(emptyList<LikelyFixUiItem>()) }
    // Kept for the composable's lifetime, so prepare can compare each run with the runs before it.
    val input = remember { ReasoningEffectInput() }
    // A change to any key cancels the running analysis and starts a new one.
    LaunchedEffect(session, codes, vehicle) {
        // Without a vehicle nothing is published, so the previous rows stay.
        if (vehicle == null) return@LaunchedEffect
        val publish: (List<LikelyFixRecommendation>) -> Unit = { recommendations ->
            items.value = recommendations.map { LikelyFixUiItem(it.dtcCode, it.getDisplaySummary()) }
        }
        // The service, tracker and history reads run off the main thread.
        withContext(Dispatchers.IO) {
            val service = LikelyFixServiceHolder.service
            val prepared = input.prepare(session.toString(), codes, vehicle, RecurringDtcTrackerHolder.tracker, service)
            val (history, generated) = readLikelyFixes(service, vehicle, codes, prepared)
            // The stored history is shown when nothing was generated, when prepare returned null,
            // or when publishIfCurrent did not return true.
            if (generated == null || prepared?.publishIfCurrent(generated, publish) != true) publish(history)
        }
    }
    return items
}
