/*
 * Four-argument function that prefixes a stored Context to an Int and three Strings and returns
 * lambda221's result for the five values.
 */
package zenvolor

import android.content.Context
import kotlin.jvm.functions.Function4

public class MainActivityKtExternalSyntheticLambda221 public constructor(
    private val context: Context,
) : Function4<Int, String, String, String, Object> {

    public companion object {
        @JvmStatic
        public fun create(
          context: Context,
        ): MainActivityKtExternalSyntheticLambda221 {
            return MainActivityKtExternalSyntheticLambda221(context)
        }
    }

    public override fun invoke(number: Int, first: String, second: String, third: String): Object {
        // Parameter order number, first, second, third is kept as received.
        return lambda221(context, number, first, second, third)
    }
}
