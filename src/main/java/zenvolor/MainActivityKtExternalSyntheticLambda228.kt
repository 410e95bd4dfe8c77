/*
 * Captures a prompt callback, a CoroutineScope, a result MutableState, two view models, a Context
 * and three State holders, and exposes them as a function of a nullable List. invoke passes all
 * nine in constructor order, then items, to lambda228 and returns its result.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import zenvolor.ui.modules.ModulesViewModel
import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope

/**
 * Every captured value is a reference, so the three State fields and cdResult expose whatever they
 * hold when invoke runs, not at construction.
 */
public class MainActivityKtExternalSyntheticLambda228 public constructor(
    private val showEcmFileLogDestinationPrompt: Function1<Boolean, Unit>,
    private val scope: CoroutineScope,
    private val cdResult: MutableState<*>,
    private val serviceFunctionsModel: ServiceFunctionsViewModel,
    private val model: ModulesViewModel,
    private val context: Context,
    private val state: State<*>,
    private val tractRequiresBridge: State<*>,
    private val selectedTractFamily: State<*>,
) : Function1<List<*>?, Object> {

    public companion object {
        @JvmStatic
        public fun create(
          showEcmFileLogDestinationPrompt: Function1<Boolean, Unit>,
          scope: CoroutineScope,
          cdResult: MutableState<*>,
          serviceFunctionsModel: ServiceFunctionsViewModel,
          model: ModulesViewModel,
          context: Context,
          state: State<*>,
          tractRequiresBridge: State<*>,
          selectedTractFamily: State<*>,
        ): MainActivityKtExternalSyntheticLambda228 {
            return MainActivityKtExternalSyntheticLambda228(showEcmFileLogDestinationPrompt, scope,
                cdResult, serviceFunctionsModel, model, context, state, tractRequiresBridge,
                selectedTractFamily)
        }
    }

    public override fun invoke(items: List<*>?): Object {
        // items may be null, and null is passed on unchanged; the element type is star-projected
        // and not checked here.
        return lambda228(showEcmFileLogDestinationPrompt, scope, cdResult,
            serviceFunctionsModel, model, context, state, tractRequiresBridge, selectedTractFamily,
            items)
    }
}
