/*
 * Builds the service-function catalog for the current vehicle, grouping resolved UI items by
 * category and publishing both the grouping and a load state. A failed package load becomes an
 * empty list, so the state still reports a count of zero.
 */
package zenvolor.ui.servicefunctions

import android.content.Context
import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult
import com.welrivex.dashobd.safety.OperationGuard
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.servicefunctions.ServiceFunctionCategory
import com.welrivex.dashobd.servicefunctions.ServiceFunctionRepository
import com.welrivex.dashobd.vehicle.VehicleProfile

internal suspend fun ServiceFunctionsViewModel.loadFunctionsStep(
  context: Context,
  vehicleMake: String?,
  vehicleProfile: VehicleProfile?,
  adapterProfile: AdapterCapabilityProfile?,
  liveState: VehicleLiveState,
) {
    val repository = ServiceFunctionRepository(context)
    val loadResult = repository.loadAll()
    // Partial results are used like complete ones; only Failed yields nothing.
    val loaded =
        when (loadResult) {
            is PackagedDataLoadResult.Complete -> loadResult.value
            is PackagedDataLoadResult.Partial -> loadResult.value
            is PackagedDataLoadResult.Failed -> emptyList()
        }
    // When names repeat, the first entry is kept, and code-reading and code-clearing functions are
    // left out of this screen.
    val visible = repository.forVehicleMake(vehicleMake, loaded)
            .distinctBy { it.name }
            .filterNot {
                it.parsedCategory == ServiceFunctionCategory.CODE_READ ||
                    it.parsedCategory == ServiceFunctionCategory.CODE_CLEARING
            }
    val guard = OperationGuard()
    val items = visible.map { fn ->
        resolveUiItem(fn, vehicleProfile, adapterProfile, liveState, guard)
    }
    // Groups follow enum order, and a category with no items is dropped from the map.
    _itemsByCategory.value = ServiceFunctionCategory.entries
        .associateWith { cat -> items.filter { it.function.parsedCategory == cat } }
        .filterValues { it.isNotEmpty() }
    _catalogLoadState.value = ServiceFunctionsViewModel.catalogLoadState(loadResult, visible.size)
}
