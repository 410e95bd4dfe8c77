/*
 * Wraps a ModulesViewModel as a no-argument function; invoke calls lambda211 with that model and
 * returns the result unchanged.
 */
package zenvolor

import zenvolor.ui.modules.ModulesViewModel
import kotlin.jvm.functions.Function0

public class MainActivityKtExternalSyntheticLambda211 public constructor(
    private val model: ModulesViewModel,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          model: ModulesViewModel,
        ): MainActivityKtExternalSyntheticLambda211 {
            return MainActivityKtExternalSyntheticLambda211(model)
        }
    }

    public override fun invoke(): Object {
        // The same model instance is used on every call.
        return lambda211(model)
    }
}
