/*
 * Packages the seven values confirmCarSettingsAutofill needs beyond its map argument into a
 * one-argument function object, so a caller holding only the function can trigger the
 * confirmation. The companion's create builds the same object as the constructor and, through
 * JvmStatic, can be called from Java as a static method.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import zenvolor.ui.vin.VinAutofillPresenter
import zenvolor.vehicle.VehicleProfileRepository
import kotlinx.coroutines.CoroutineScope

public class ConfirmCarSettingsAutofill(
    val scope: CoroutineScope,
    val state: State<*>,
    val profileRepository: VehicleProfileRepository,
    val context: Context,
    val presenter: VinAutofillPresenter,
    val mutableState0: MutableState<*>,
    val mutableState1: MutableState<*>,
) : Function1<Any?, Any?> {

  /**
   * The argument must be a Map, or the cast fails before confirmCarSettingsAutofill runs; the
   * captured values follow in constructor order, with the map last.
   */
  override fun invoke(p1: Any?) =
      confirmCarSettingsAutofill(scope, state, profileRepository, context, presenter, mutableState0, mutableState1, p1 as Map<*, *>)

  public companion object {
    @JvmStatic
    public fun create(
      scope: CoroutineScope,
      state: State<*>,
      profileRepository: VehicleProfileRepository,
      context: Context,
      presenter: VinAutofillPresenter,
      mutableState0: MutableState<*>,
      mutableState1: MutableState<*>,
    ) = ConfirmCarSettingsAutofill(scope, state, profileRepository, context, presenter, mutableState0, mutableState1)
  }
}
