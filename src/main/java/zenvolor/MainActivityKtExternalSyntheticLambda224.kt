/*
 * Holds two MutableState objects and, on a no-argument invoke, passes both to lambda224 and
 * returns its result.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

/**
 * Order matters: selectedTopTabIndexInternal is the first argument and
 * serviceFunctionsTabIndexInternal the second, so swapping the fields would hand each state to the
 * other parameter.
 */
public class MainActivityKtExternalSyntheticLambda224 public constructor(
    private val selectedTopTabIndexInternal: MutableState<*>,
    private val serviceFunctionsTabIndexInternal: MutableState<*>,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          selectedTopTabIndexInternal: MutableState<*>,
          serviceFunctionsTabIndexInternal: MutableState<*>,
        ): MainActivityKtExternalSyntheticLambda224 {
            return MainActivityKtExternalSyntheticLambda224(selectedTopTabIndexInternal,
                serviceFunctionsTabIndexInternal)
        }
    }

    public override fun invoke(): Object {
        return lambda224(selectedTopTabIndexInternal,
            serviceFunctionsTabIndexInternal)
    }
}
