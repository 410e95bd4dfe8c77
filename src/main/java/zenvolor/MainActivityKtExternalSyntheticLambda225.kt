/*
 * Internal no-argument adapter for a ServiceFunctionsViewModel; invoke forwards the model to
 * lambda225 and returns the result unchanged.
 */
package zenvolor

import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel
import kotlin.jvm.functions.Function0

/**
 * Internal limits the class to its module even though the constructor and create are public.
 */
internal class MainActivityKtExternalSyntheticLambda225 public constructor(
    private val serviceFunctionsModel: ServiceFunctionsViewModel,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          serviceFunctionsModel: ServiceFunctionsViewModel,
        ): MainActivityKtExternalSyntheticLambda225 {
            return MainActivityKtExternalSyntheticLambda225(serviceFunctionsModel)
        }
    }

    public override fun invoke(): Object {
        return lambda225(serviceFunctionsModel)
    }
}
