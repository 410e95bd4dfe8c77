/*
 * Gathers fifteen values into one no-argument function object: an autofill flow and its owner, a
 * commercial policy, a feature gatekeeper, a repository, a VIN autofill presenter, a context, a
 * coroutine scope, two strings and five mutable states. Invoking it passes them to a single target
 * function in the order f$0 to f$14 and returns that function's result.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageAutofillFlow
import zenvolor.garage.GarageAutofillFlowOwner
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageRepository
import zenvolor.ui.vin.VinAutofillPresenter
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor, the fields and create must keep the same parameter order, because invoke
 * forwards by position. Several parameters share a type (five MutableState, two String), so a swap
 * would still compile but would hand the target the wrong value.
 */
class `MainActivityKt$$ExternalSyntheticLambda312`(
    garageAutofillFlow: GarageAutofillFlow?,
    garageCommercialPolicy: GarageCommercialPolicy?,
    context: Context?,
    mutableState: MutableState<*>?,
    garageAutofillFlowOwner: GarageAutofillFlowOwner?,
    coroutineScope: CoroutineScope?,
    featureGatekeeper: FeatureGatekeeper?,
    str: String?,
    str2: String?,
    mutableState2: MutableState<*>?,
    garageRepository: GarageRepository?,
    vinAutofillPresenter: VinAutofillPresenter?,
    mutableState3: MutableState<*>?,
    mutableState4: MutableState<*>?,
    mutableState5: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: GarageAutofillFlow? = garageAutofillFlow
    @JvmField
    val `f$1`: GarageCommercialPolicy? = garageCommercialPolicy
    @JvmField
    val `f$2`: Context? = context
    @JvmField
    val `f$3`: MutableState<*>? = mutableState
    @JvmField
    val `f$4`: GarageAutofillFlowOwner? = garageAutofillFlowOwner
    @JvmField
    val `f$5`: CoroutineScope? = coroutineScope
    @JvmField
    val `f$6`: FeatureGatekeeper? = featureGatekeeper
    /**
     * The two strings stay at positions f$7 then f$8; both are nullable and are passed on
     * unchanged.
     */
    @JvmField
    val `f$7`: String? = str
    @JvmField
    val `f$8`: String? = str2
    @JvmField
    val `f$9`: MutableState<*>? = mutableState2
    @JvmField
    val `f$10`: GarageRepository? = garageRepository
    @JvmField
    val `f$11`: VinAutofillPresenter? = vinAutofillPresenter
    @JvmField
    val `f$12`: MutableState<*>? = mutableState3
    @JvmField
    val `f$13`: MutableState<*>? = mutableState4
    @JvmField
    val `f$14`: MutableState<*>? = mutableState5

    override fun invoke(): Any? {
        // No value is read or checked here; a null in any of the fifteen fields reaches the target
        // as is.
        return `$r8$lambda$ss9K6VioRcS51k70wiFRX8iKhB8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`)
    }

    companion object {
        @JvmStatic
        fun create(
            garageAutofillFlow: GarageAutofillFlow?,
            garageCommercialPolicy: GarageCommercialPolicy?,
            context: Context?,
            mutableState: MutableState<*>?,
            garageAutofillFlowOwner: GarageAutofillFlowOwner?,
            coroutineScope: CoroutineScope?,
            featureGatekeeper: FeatureGatekeeper?,
            str: String?,
            str2: String?,
            mutableState2: MutableState<*>?,
            garageRepository: GarageRepository?,
            vinAutofillPresenter: VinAutofillPresenter?,
            mutableState3: MutableState<*>?,
            mutableState4: MutableState<*>?,
            mutableState5: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda312` {
            // Each call builds a new instance, so captures taken at different times stay
            // independent objects, each holding its own references.
            return `MainActivityKt$$ExternalSyntheticLambda312`(garageAutofillFlow, garageCommercialPolicy, context, mutableState, garageAutofillFlowOwner, coroutineScope, featureGatekeeper, str, str2, mutableState2, garageRepository, vinAutofillPresenter, mutableState3, mutableState4, mutableState5)
        }
    }
}
