/*
 * Captures a view model, a CoroutineScope, a MutableState and a VehicleProfile so that a
 * no-argument invoke can pass all four to lambda212 and return its result.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import com.welrivex.dashobd.vehicle.VehicleProfile
import zenvolor.ui.modules.ModulesViewModel
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope

/**
 * None of the four is checked here; the wrapper only keeps references for later calls.
 */
public class MainActivityKtExternalSyntheticLambda212 public constructor(
    private val model: ModulesViewModel,
    private val scope: CoroutineScope,
    private val cdResult: MutableState<*>,
    private val profile: VehicleProfile,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          model: ModulesViewModel,
          scope: CoroutineScope,
          cdResult: MutableState<*>,
          profile: VehicleProfile,
        ): MainActivityKtExternalSyntheticLambda212 {
            return MainActivityKtExternalSyntheticLambda212(model, scope, cdResult, profile)
        }
    }

    public override fun invoke(): Object {
        return lambda212(model, scope, cdResult, profile)
    }
}
