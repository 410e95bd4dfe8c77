/*
 * Bundles fifteen captured values into a callback that takes one Int and forwards all of them to
 * onGarageAutofillAction, in constructor order, with that Int appended last. The five MutableState
 * fields are held as references, so the handler reads whatever they contain when the callback
 * runs. Nothing is checked, defaulted or converted here.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageAutofillFlowOwner
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageRepository
import zenvolor.ui.vin.VinAutofillPresenter
import kotlinx.coroutines.CoroutineScope

class AttemptGarageAutofill(
    val admission: CommercialAdmission?,
    val commercialPolicyForDiag: GarageCommercialPolicy,
    val garageAutofillFlowOwner: GarageAutofillFlowOwner,
    val service17PinnedScope: CoroutineScope,
    val gatekeeper: FeatureGatekeeper,
    val command: String,
    val payload: String,
    val liveSevereHint: MutableState<*>,
    val repository: GarageRepository,
    val vm: VinAutofillPresenter,
    val context: Context,
    val permissionLauncher: MutableState<*>,
    val photoLibraryLauncher: MutableState<*>,
    val authorizeCaptureForAutofill: MutableState<*>,
    val autofillState: MutableState<*>
) : Function1<Int, Unit> {
    /**
     * it is the only value that changes per call; every other argument was fixed when this
     * instance was built.
     */
    override fun invoke(it: Int) {
        onGarageAutofillAction(admission, commercialPolicyForDiag, garageAutofillFlowOwner, service17PinnedScope, gatekeeper, command, payload, liveSevereHint, repository, vm, context, permissionLauncher, photoLibraryLauncher, authorizeCaptureForAutofill, autofillState, it)
    }

    companion object {
        /**
         * create takes the same fifteen values in the same order as the constructor and adds
         * nothing else.
         */
        @JvmStatic
        fun create(
            admission: CommercialAdmission?,
            commercialPolicyForDiag: GarageCommercialPolicy,
            garageAutofillFlowOwner: GarageAutofillFlowOwner,
            service17PinnedScope: CoroutineScope,
            gatekeeper: FeatureGatekeeper,
            command: String,
            payload: String,
            liveSevereHint: MutableState<*>,
            repository: GarageRepository,
            vm: VinAutofillPresenter,
            context: Context,
            permissionLauncher: MutableState<*>,
            photoLibraryLauncher: MutableState<*>,
            authorizeCaptureForAutofill: MutableState<*>,
            autofillState: MutableState<*>
        ): AttemptGarageAutofill {
            return AttemptGarageAutofill(admission, commercialPolicyForDiag, garageAutofillFlowOwner, service17PinnedScope, gatekeeper, command, payload, liveSevereHint, repository, vm, context, permissionLauncher, photoLibraryLauncher, authorizeCaptureForAutofill, autofillState)
        }
    }
}
