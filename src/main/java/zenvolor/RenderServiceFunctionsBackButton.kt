/*
 * Adapts serviceFunctionsExitNavigationContent to a function taking a Composer and an Int. The
 * exit controller is captured once and passed first on every call.
 */
package zenvolor

import androidx.compose.runtime.Composer
import zenvolor.ui.servicefunctions.ServiceFunctionsExitController

class RenderServiceFunctionsBackButton(val serviceFunctionsExitController: ServiceFunctionsExitController) : Function2<Composer, Int, Unit> {
    /**
     * The Composer and Int are passed through unchanged, after the controller.
     */
    override fun invoke(composer: Composer, it: Int) {
        serviceFunctionsExitNavigationContent(serviceFunctionsExitController, composer, it)
    }

    companion object {
        @JvmStatic
        fun create(serviceFunctionsExitController: ServiceFunctionsExitController): RenderServiceFunctionsBackButton {
            return RenderServiceFunctionsBackButton(serviceFunctionsExitController)
        }
    }
}
