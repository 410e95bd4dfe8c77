/*
 * Pairs a GarageAutofillFlow with one mutable state in a no-argument function object. Invoke
 * passes the flow first and the state second to a target function and returns its result. The
 * create factory builds a new instance from the same two arguments.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.garage.GarageAutofillFlow

class `MainActivityKt$$ExternalSyntheticLambda313`(
    garageAutofillFlow: GarageAutofillFlow?,
    mutableState: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: GarageAutofillFlow? = garageAutofillFlow
    @JvmField
    val `f$1`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$CHaodQ1_dUFEaR3dsBhYik_vhbA`(`f$0`, `f$1`)
    }

    companion object {
        @JvmStatic
        fun create(
            garageAutofillFlow: GarageAutofillFlow?,
            mutableState: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda313` {
            return `MainActivityKt$$ExternalSyntheticLambda313`(garageAutofillFlow, mutableState)
        }
    }
}
