/*
 * Adapts confirmAndExecuteServiceFunctions to a three-argument callback taking an options list, a
 * label and an expand action. The selection callback, view model and four State holders are bound
 * at construction and passed first, and the call-time arguments follow them. Being internal, it is
 * visible only within its module.
 */
package zenvolor

import androidx.compose.runtime.State
import zenvolor.ui.servicefunctions.ServiceFunctionsViewModel

internal class ConfirmAndExecuteServiceFunctions(
    val onSelected: Function1<*, *>,
    val itemsState: State<*>,
    val viewModel: ServiceFunctionsViewModel,
    val queryState: State<*>,
    val errorState: State<*>,
    val loadingState: State<*>
) : Function3<List<*>, String, Function0<Unit>, Unit> {
    /**
     * options has no element type, and onExpand is passed on, not called, by this method.
     */
    override fun invoke(options: List<*>, label: String, onExpand: () -> Unit) {
        confirmAndExecuteServiceFunctions(onSelected, itemsState, viewModel, queryState, errorState, loadingState, options, label, onExpand)
    }

    companion object {
        @JvmStatic
        fun create(
            onSelected: Function1<*, *>,
            itemsState: State<*>,
            viewModel: ServiceFunctionsViewModel,
            queryState: State<*>,
            errorState: State<*>,
            loadingState: State<*>
        ): ConfirmAndExecuteServiceFunctions {
            return ConfirmAndExecuteServiceFunctions(onSelected, itemsState, viewModel, queryState, errorState, loadingState)
        }
    }
}
