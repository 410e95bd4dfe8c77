/*
 * Supplies serviceFunctionsExitActionsContent as a function taking a Composer and an Int. The exit
 * controller is bound at construction and placed before the two call-time arguments.
 */
package zenvolor

import androidx.compose.runtime.Composer
import zenvolor.ui.servicefunctions.ServiceFunctionsExitController

class RenderServiceFunctionsCancelConfirmation(val serviceFunctionsExitController: ServiceFunctionsExitController) : Function2<Composer, Int, Unit> {
    /**
     * Same shape as RenderServiceFunctionsBackButton; only the content function it calls is
     * different.
     */
    override fun invoke(composer: Composer, it: Int) {
        serviceFunctionsExitActionsContent(serviceFunctionsExitController, composer, it)
    }

    companion object {
        @JvmStatic
        fun create(serviceFunctionsExitController: ServiceFunctionsExitController): RenderServiceFunctionsCancelConfirmation {
            return RenderServiceFunctionsCancelConfirmation(serviceFunctionsExitController)
        }
    }
}
