/*
 * Captures a context, a coroutine scope, two mutable states and a VinAutofillPresenter in a
 * no-argument function object. Invoking it forwards all five to one target function in field order
 * and returns that result. The target therefore works with the scope and presenter given at
 * creation.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.ui.vin.VinAutofillPresenter
import kotlinx.coroutines.CoroutineScope

class `MainActivityKt$$ExternalSyntheticLambda307`(
    context: Context?,
    coroutineScope: CoroutineScope?,
    mutableState: MutableState<*>?,
    mutableState2: MutableState<*>?,
    vinAutofillPresenter: VinAutofillPresenter?
) : Function0<Any?> {
    @JvmField
    val `f$0`: Context? = context
    @JvmField
    val `f$1`: CoroutineScope? = coroutineScope
    @JvmField
    val `f$2`: MutableState<*>? = mutableState
    @JvmField
    val `f$3`: MutableState<*>? = mutableState2
    @JvmField
    val `f$4`: VinAutofillPresenter? = vinAutofillPresenter

    /**
     * This method only forwards the values: it checks none of them for null and does not use the
     * scope itself.
     */
    override fun invoke(): Any? {
        return `$r8$lambda$sxmA9IKBByJh9NtzYL6RSuStezg`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
    }

    companion object {
        @JvmStatic
        fun create(
            context: Context?,
            coroutineScope: CoroutineScope?,
            mutableState: MutableState<*>?,
            mutableState2: MutableState<*>?,
            vinAutofillPresenter: VinAutofillPresenter?
        ): `MainActivityKt$$ExternalSyntheticLambda307` {
            return `MainActivityKt$$ExternalSyntheticLambda307`(context, coroutineScope, mutableState, mutableState2, vinAutofillPresenter)
        }
    }
}
