/*
 * Wraps a ServiceFunctionsExitController so it can be triggered as a no-argument function; invoke
 * calls lambda223 with the controller and returns its result.
 */
package zenvolor

import zenvolor.ui.servicefunctions.ServiceFunctionsExitController
import kotlin.jvm.functions.Function0

public class MainActivityKtExternalSyntheticLambda223 public constructor(
    private val exitController: ServiceFunctionsExitController,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          exitController: ServiceFunctionsExitController,
        ): MainActivityKtExternalSyntheticLambda223 {
            return MainActivityKtExternalSyntheticLambda223(exitController)
        }
    }

    public override fun invoke(): Object {
        // The same controller is used on every call.
        return lambda223(exitController)
    }
}
