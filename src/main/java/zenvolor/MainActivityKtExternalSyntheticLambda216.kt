/*
 * Packages eight values into a no-argument function so a caller can later trigger lambda216 with
 * all of them. The model, context, two State holders, scope, result state and session host are
 * kept by reference, while selectedTractFamily is a String fixed when the wrapper is built. invoke
 * passes them in constructor order and returns lambda216's result.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import zenvolor.ui.modules.ModuleActionSessionHost
import zenvolor.ui.modules.ModulesViewModel
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope

public class MainActivityKtExternalSyntheticLambda216 public constructor(
    private val model: ModulesViewModel,
    private val context: Context,
    private val state: State<*>,
    private val tractRequiresBridge: State<*>,
    private val selectedTractFamily: String?,
    private val scope: CoroutineScope,
    private val cdResult: MutableState<*>,
    private val moduleActionHost: ModuleActionSessionHost,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          model: ModulesViewModel,
          context: Context,
          state: State<*>,
          tractRequiresBridge: State<*>,
          selectedTractFamily: String?,
          scope: CoroutineScope,
          cdResult: MutableState<*>,
          moduleActionHost: ModuleActionSessionHost,
        ): MainActivityKtExternalSyntheticLambda216 {
            return MainActivityKtExternalSyntheticLambda216(model, context, state,
                tractRequiresBridge, selectedTractFamily, scope, cdResult, moduleActionHost)
        }
    }

    public override fun invoke(): Object {
        // Order follows the constructor; reordering the fields requires matching lambda216's
        // parameters.
        return lambda216(model, context, state, tractRequiresBridge,
            selectedTractFamily, scope, cdResult, moduleActionHost)
    }
}
