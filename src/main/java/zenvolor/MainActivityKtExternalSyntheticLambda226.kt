/*
 * Keeps a ServiceFunctionsViewModel and calls lambda226 with it whenever invoked without
 * arguments, returning that call's result.
 */
package zenvolor

import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel
import kotlin.jvm.functions.Function0

internal class MainActivityKtExternalSyntheticLambda226 public constructor(
    private val serviceFunctionsModel: ServiceFunctionsViewModel,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          serviceFunctionsModel: ServiceFunctionsViewModel,
        ): MainActivityKtExternalSyntheticLambda226 {
            // Being internal, the class and this factory are usable only within the same module.
            return MainActivityKtExternalSyntheticLambda226(serviceFunctionsModel)
        }
    }

    public override fun invoke(): Object {
        return lambda226(serviceFunctionsModel)
    }
}
