package zenvolor

import zenvolor.update.UpdateCheckViewModel

// Holds the captured view model and forwards it to openUnknownSourcesSettings when invoked.
class OpenUnknownSourcesSettings(
    val viewModel: UpdateCheckViewModel
) : Function0<Any?> {

    override fun invoke(): Any? {
        return openUnknownSourcesSettings(viewModel)
    }

    companion object {
        @JvmStatic
        fun create(viewModel: UpdateCheckViewModel): OpenUnknownSourcesSettings {
            // Creates a new wrapper each time; separate instances around one view model forward to
            // openUnknownSourcesSettings identically.
            return OpenUnknownSourcesSettings(viewModel)
        }
    }
}
