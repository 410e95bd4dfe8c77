package zenvolor

import zenvolor.update.UpdateCheckViewModel

// Holds the captured view model and forwards it to MainActivityKt.lambda202 when invoked.
class MainActivityKtExternalSyntheticLambda202(
    val viewModel: UpdateCheckViewModel
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Returns lambda202's result unchanged; no argument is taken, so the captured view model
        // is the only input.
        return lambda202(viewModel)
    }

    companion object {
        @JvmStatic
        fun create(viewModel: UpdateCheckViewModel): MainActivityKtExternalSyntheticLambda202 {
            return MainActivityKtExternalSyntheticLambda202(viewModel)
        }
    }
}
