/*
 * One-argument function over a ServiceFunction that carries nine captured values: a prompt
 * callback taking a Boolean, a CoroutineScope, a result MutableState, two view models, a Context
 * and three State holders. invoke appends the chosen serviceFunction after them, calls lambda227
 * and returns its result. The wrapper neither runs the prompt nor launches anything itself; it
 * only forwards.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import zenvolor.ui.modules.ModulesViewModel
import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope

/**
 * showEcmFileLogDestinationPrompt is a Function1 from Boolean to Unit, passed through uncalled
 * here.
 */
public class MainActivityKtExternalSyntheticLambda227 public constructor(
    private val showEcmFileLogDestinationPrompt: Function1<Boolean, Unit>,
    private val scope: CoroutineScope,
    private val cdResult: MutableState<*>,
    private val serviceFunctionsModel: ServiceFunctionsViewModel,
    private val model: ModulesViewModel,
    private val context: Context,
    private val state: State<*>,
    private val tractRequiresBridge: State<*>,
    private val selectedTractFamily: State<*>,
) : Function1<ServiceFunction, Object> {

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
        ): MainActivityKtExternalSyntheticLambda227 {
            return MainActivityKtExternalSyntheticLambda227(showEcmFileLogDestinationPrompt, scope,
                cdResult, serviceFunctionsModel, model, context, state, tractRequiresBridge,
                selectedTractFamily)
        }
    }

    public override fun invoke(serviceFunction: ServiceFunction): Object {
        // Order is fixed: the nine fields as in the constructor, then serviceFunction last.
        return lambda227(showEcmFileLogDestinationPrompt, scope, cdResult,
            serviceFunctionsModel, model, context, state, tractRequiresBridge, selectedTractFamily,
            serviceFunction)
    }
}
