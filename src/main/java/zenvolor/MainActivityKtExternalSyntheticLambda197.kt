package zenvolor

import zenvolor.update.UpdateCheckViewModel

// Holds the captured view model and forwards it to MainActivityKt.lambda197 when invoked.
class MainActivityKtExternalSyntheticLambda197(
    val viewModel: UpdateCheckViewModel
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The same view model instance is passed on every call; the result is whatever lambda197
        // returns.
        return lambda197(viewModel)
    }

    companion object {
        @JvmStatic
        fun create(viewModel: UpdateCheckViewModel): MainActivityKtExternalSyntheticLambda197 {
            return MainActivityKtExternalSyntheticLambda197(viewModel)
        }
    }
}
