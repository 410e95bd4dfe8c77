/*
 * Captures nothing, so every instance behaves alike: invoke just calls lambda206 with no arguments
 * and returns its result.
 */
package zenvolor

import kotlin.jvm.functions.Function0

public class MainActivityKtExternalSyntheticLambda206 public constructor() :
    Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(): MainActivityKtExternalSyntheticLambda206 {
            return MainActivityKtExternalSyntheticLambda206()
        }
    }

    public override fun invoke(): Object {
        return lambda206()
    }
}
