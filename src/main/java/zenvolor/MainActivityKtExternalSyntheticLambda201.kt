package zenvolor

import zenvolor.update.UpdateCheckViewModel

// Holds the captured view model and forwards it to MainActivityKt.lambda201 when invoked.
class MainActivityKtExternalSyntheticLambda201(
    val viewModel: UpdateCheckViewModel
) : Function0<Any?> {

    override fun invoke(): Any? {
        return lambda201(viewModel)
    }

    companion object {
        @JvmStatic
        fun create(viewModel: UpdateCheckViewModel): MainActivityKtExternalSyntheticLambda201 {
            // Creates a new wrapper each time; separate instances around one view model forward to
            // lambda201 identically.
            return MainActivityKtExternalSyntheticLambda201(viewModel)
        }
    }
}
