package zenvolor

import zenvolor.update.UpdateCheckViewModel

// Holds the captured view model and forwards it to checkForUpdates when invoked.
class CheckForUpdates(
    val viewModel: UpdateCheckViewModel
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The same view model instance is passed on every call; the result is whatever checkForUpdates
        // returns.
        return checkForUpdates(viewModel)
    }

    companion object {
        @JvmStatic
        fun create(viewModel: UpdateCheckViewModel): CheckForUpdates {
            return CheckForUpdates(viewModel)
        }
    }
}
