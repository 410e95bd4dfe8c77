package zenvolor

import zenvolor.update.UpdateCheckViewModel

// Holds the captured view model and forwards it to installUpdate when invoked.
class InstallUpdate(
    val viewModel: UpdateCheckViewModel
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Holds the view model by reference for its lifetime, so every invocation targets that one
        // instance.
        return installUpdate(viewModel)
    }

    companion object {
        @JvmStatic
        fun create(viewModel: UpdateCheckViewModel): InstallUpdate {
            return InstallUpdate(viewModel)
        }
    }
}
