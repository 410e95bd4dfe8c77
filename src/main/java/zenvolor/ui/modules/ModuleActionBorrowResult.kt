/*
 * Tells whether the borrower ran the block or refused it.
 */
package zenvolor.ui.modules

enum class ModuleActionBorrowResult { COMPLETED, REFUSED }
