/*
 * Wraps a ServiceFunctionsViewModel as a no-argument callback; each call hands that same view
 * model to acknowledgeServiceFunctionUserAction.
 */
package zenvolor

import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel

internal class AcknowledgeServiceFunctionUserAction(val viewModel: ServiceFunctionsViewModel) : Function0<Unit> {
    override fun invoke() {
        acknowledgeServiceFunctionUserAction(viewModel)
    }

    companion object {
        @JvmStatic
        fun create(viewModel: ServiceFunctionsViewModel): AcknowledgeServiceFunctionUserAction {
            return AcknowledgeServiceFunctionUserAction(viewModel)
        }
    }
}
