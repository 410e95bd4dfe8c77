/*
 * Binds fourteen values into a one-argument function that receives a CarSettings and forwards
 * everything to lambda328. These values range from services such as the garage and vehicle profile
 * repositories to two strings and several state holders. They are fixed at construction, so only
 * the CarSettings varies between calls. The companion's create does the same as the constructor
 * and can be called statically from Java.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageRepository
import zenvolor.ui.state.CarSettings
import zenvolor.vehicle.VehicleProfileRepository
import kotlinx.coroutines.CoroutineScope

public class MainActivityLambda328(
    val admission: CommercialAdmission,
    val scope: CoroutineScope,
    val state0: State<*>,
    val policy: GarageCommercialPolicy,
    val garageRepository: GarageRepository,
    val context: Context,
    val callback: Function1<Any?, Unit>,
    val gatekeeper: FeatureGatekeeper,
    val text0: String,
    val text1: String,
    val mutableState0: MutableState<*>,
    val state1: State<*>,
    val mutableState1: MutableState<*>,
    val profileRepository: VehicleProfileRepository,
) : Function1<Any?, Any?> {

  /**
   * The argument is cast to CarSettings before the call, so a value of another type fails here;
   * the fourteen captured values follow in constructor order, with the CarSettings last.
   */
  override fun invoke(p1: Any?) =
      lambda328(admission, scope, state0, policy, garageRepository, context, callback, gatekeeper, text0, text1, mutableState0, state1, mutableState1, profileRepository, p1 as CarSettings)

  public companion object {
    @JvmStatic
    public fun create(
      admission: CommercialAdmission,
      scope: CoroutineScope,
      state0: State<*>,
      policy: GarageCommercialPolicy,
      garageRepository: GarageRepository,
      context: Context,
      callback: Function1<Any?, Unit>,
      gatekeeper: FeatureGatekeeper,
      text0: String,
      text1: String,
      mutableState0: MutableState<*>,
      state1: State<*>,
      mutableState1: MutableState<*>,
      profileRepository: VehicleProfileRepository,
    ) = MainActivityLambda328(admission, scope, state0, policy, garageRepository, context, callback, gatekeeper, text0, text1, mutableState0, state1, mutableState1, profileRepository)
  }
}
