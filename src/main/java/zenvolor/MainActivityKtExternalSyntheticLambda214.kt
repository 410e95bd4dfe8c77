/*
 * No-argument function over a stored ModulesViewModel: invoke delegates to lambda214 with that
 * model and passes its result straight back.
 */
package zenvolor

import zenvolor.ui.modules.ModulesViewModel
import kotlin.jvm.functions.Function0

public class MainActivityKtExternalSyntheticLambda214 public constructor(
    private val model: ModulesViewModel,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          model: ModulesViewModel,
        ): MainActivityKtExternalSyntheticLambda214 {
            // Returns a fresh wrapper each time it is called.
            return MainActivityKtExternalSyntheticLambda214(model)
        }
    }

    public override fun invoke(): Object {
        return lambda214(model)
    }
}
