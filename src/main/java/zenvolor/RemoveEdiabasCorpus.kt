package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import zenvolor.ediabas.data.EdiabasCorpusImportController

// Holds the captured values and forwards them to removeEdiabasCorpus when invoked.
class RemoveEdiabasCorpus(
    val controller: EdiabasCorpusImportController,
    val intState: MutableIntState,
    val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The three captured references are passed in constructor order; removeEdiabasCorpus sees the values
        // of intState and state at call time, not construction time.
        return removeEdiabasCorpus(controller, intState, state)
    }

    companion object {
        @JvmStatic
        fun create(controller: EdiabasCorpusImportController, intState: MutableIntState, state: MutableState<*>): RemoveEdiabasCorpus {
            return RemoveEdiabasCorpus(controller, intState, state)
        }
    }
}
