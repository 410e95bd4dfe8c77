/*
 * Captures the same kinds of values as a five-value wrapper: a context, a coroutine scope, two
 * mutable states and a VinAutofillPresenter. It forwards them to a different target function.
 * Invoking it passes all five in field order and returns that function's result.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.ui.vin.VinAutofillPresenter
import kotlinx.coroutines.CoroutineScope

class `MainActivityKt$$ExternalSyntheticLambda310`(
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
     * The captured values are forwarded unchanged; nulls are not filtered, and the scope is never
     * touched here.
     */
    override fun invoke(): Any? {
        return `$r8$lambda$yS1wb94qpjOCaZLeQ2OnnNB_Dy4`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
    }

    companion object {
        @JvmStatic
        fun create(
            context: Context?,
            coroutineScope: CoroutineScope?,
            mutableState: MutableState<*>?,
            mutableState2: MutableState<*>?,
            vinAutofillPresenter: VinAutofillPresenter?
        ): `MainActivityKt$$ExternalSyntheticLambda310` {
            return `MainActivityKt$$ExternalSyntheticLambda310`(context, coroutineScope, mutableState, mutableState2, vinAutofillPresenter)
        }
    }
}
