package zenvolor

import zenvolor.update.UpdateCheckViewModel

// Holds the captured view model and forwards it to retryInstallLaunch when invoked.
class RetryInstallLaunch(
    val viewModel: UpdateCheckViewModel
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Returns retryInstallLaunch's result unchanged; no argument is taken, so the captured view model
        // is the only input.
        return retryInstallLaunch(viewModel)
    }

    companion object {
        @JvmStatic
        fun create(viewModel: UpdateCheckViewModel): RetryInstallLaunch {
            return RetryInstallLaunch(viewModel)
        }
    }
}
