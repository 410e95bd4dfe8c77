/*
 * Packages an EdiabasCorpusImportController with an integer Compose state as a no-argument
 * callback; each invoke passes both to revalidateEdiabasCorpus and returns its result unchanged.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import zenvolor.ediabas.data.EdiabasCorpusImportController

// Holds the captured values and forwards them to revalidateEdiabasCorpus when invoked.
class RevalidateEdiabasCorpus(
    val controller: EdiabasCorpusImportController,
    val intState: MutableIntState
) : Function0<Any?> {

    override fun invoke(): Any? {
        return revalidateEdiabasCorpus(controller, intState)
    }

    companion object {
        @JvmStatic
        fun create(controller: EdiabasCorpusImportController, intState: MutableIntState): RevalidateEdiabasCorpus {
            return RevalidateEdiabasCorpus(controller, intState)
        }
    }
}
