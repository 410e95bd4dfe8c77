/*
 * Wraps an exit controller as a no-argument callback that calls onServiceFunctionsExit with it.
 * Unlike the two Render classes built on the same controller, it takes no Composer.
 */
package zenvolor

import zenvolor.ui.servicefunctions.ServiceFunctionsExitController

class RequestServiceFunctionsExit(val serviceFunctionsExitController: ServiceFunctionsExitController) : Function0<Unit> {
    override fun invoke() {
        onServiceFunctionsExit(serviceFunctionsExitController)
    }

    companion object {
        @JvmStatic
        fun create(serviceFunctionsExitController: ServiceFunctionsExitController): RequestServiceFunctionsExit {
            return RequestServiceFunctionsExit(serviceFunctionsExitController)
        }
    }
}
