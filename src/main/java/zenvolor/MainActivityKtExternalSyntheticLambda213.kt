/*
 * Holds one ModulesViewModel and, when invoked without arguments, forwards it to lambda213 and
 * returns what that call yields.
 */
package zenvolor

import zenvolor.ui.modules.ModulesViewModel
import kotlin.jvm.functions.Function0

public class MainActivityKtExternalSyntheticLambda213 public constructor(
    private val model: ModulesViewModel,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          model: ModulesViewModel,
        ): MainActivityKtExternalSyntheticLambda213 {
            return MainActivityKtExternalSyntheticLambda213(model)
        }
    }

    public override fun invoke(): Object {
        // Any exception from lambda213 propagates to the caller.
        return lambda213(model)
    }
}
