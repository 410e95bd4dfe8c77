/*
 * Exposes a stored Context as a no-argument function: invoke passes it to lambda222 and returns
 * that call's result.
 */
package zenvolor

import android.content.Context
import kotlin.jvm.functions.Function0

/**
 * The Context is held for as long as this object lives.
 */
public class MainActivityKtExternalSyntheticLambda222 public constructor(
    private val context: Context,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          context: Context,
        ): MainActivityKtExternalSyntheticLambda222 {
            return MainActivityKtExternalSyntheticLambda222(context)
        }
    }

    public override fun invoke(): Object {
        return lambda222(context)
    }
}
