/*
 * Bundles twelve values (two callbacks, a context, the fuel type with its provenance, the
 * transmission type, the preference actions and five Compose states) and passes all of them to
 * saveCarSettings when invoked.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.preferences.UiPreferenceActions
import zenvolor.ui.state.FuelType
import zenvolor.ui.state.FuelTypeProvenance
import zenvolor.ui.state.TransmissionType

// Holds the captured values and forwards them to saveCarSettings when invoked.
class SaveCarSettings(
    val callback: Function0<*>,
    val fuelType: FuelType,
    val context: Context,
    val fuelTypeProvenance: FuelTypeProvenance,
    val transmissionType: TransmissionType,
    val secondCallback: Function0<*>,
    val uiPreferenceActions: UiPreferenceActions,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // There is no companion create here, so callers use the constructor; fuel type, provenance
        // and transmission stay as captured when the object was built.
        return saveCarSettings(callback, fuelType, context, fuelTypeProvenance, transmissionType, secondCallback, uiPreferenceActions, firstState, secondState, thirdState, fourthState, fifthState)
    }
}
