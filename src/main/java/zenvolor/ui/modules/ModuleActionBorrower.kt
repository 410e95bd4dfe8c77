/*
 * Runs a block with a borrowed value and reports completion or refusal.
 */
package zenvolor.ui.modules

interface ModuleActionBorrower<B> {
    suspend fun dispatch(block: suspend (B) -> Unit): ModuleActionBorrowResult
}
