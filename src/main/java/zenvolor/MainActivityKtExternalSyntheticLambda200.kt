package zenvolor

import zenvolor.update.UpdateCheckViewModel

// Holds the captured view model and forwards it to MainActivityKt.lambda200 when invoked.
class MainActivityKtExternalSyntheticLambda200(
    val viewModel: UpdateCheckViewModel
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Holds the view model by reference for its lifetime, so every invocation targets that one
        // instance.
        return lambda200(viewModel)
    }

    companion object {
        @JvmStatic
        fun create(viewModel: UpdateCheckViewModel): MainActivityKtExternalSyntheticLambda200 {
            return MainActivityKtExternalSyntheticLambda200(viewModel)
        }
    }
}
