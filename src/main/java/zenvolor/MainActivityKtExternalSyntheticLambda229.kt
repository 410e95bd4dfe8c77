/*
 * Function over a nullable List that captures only a prompt callback, a ServiceFunctionsViewModel
 * and a MutableState, and hands them with items to lambda229, returning its result.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel
import kotlin.jvm.functions.Function1

internal class MainActivityKtExternalSyntheticLambda229 public constructor(
    private val showEcmFileLogDestinationPrompt: Function1<Boolean, Unit>,
    private val serviceFunctionsModel: ServiceFunctionsViewModel,
    private val cdResult: MutableState<*>,
) : Function1<List<*>?, Object> {

    public companion object {
        @JvmStatic
        public fun create(
          showEcmFileLogDestinationPrompt: Function1<Boolean, Unit>,
          serviceFunctionsModel: ServiceFunctionsViewModel,
          cdResult: MutableState<*>,
        ): MainActivityKtExternalSyntheticLambda229 {
            return MainActivityKtExternalSyntheticLambda229(showEcmFileLogDestinationPrompt,
                serviceFunctionsModel, cdResult)
        }
    }

    public override fun invoke(items: List<*>?): Object {
        // The list, including null, goes last after the three fields in constructor order; no
        // element is inspected here.
        return lambda229(showEcmFileLogDestinationPrompt, serviceFunctionsModel,
            cdResult, items)
    }
}
