/*
 * Records how a terminal result arose: from inventory absence, without dispatch, or from the
 * ledger.
 */
package zenvolor.scanner

enum class ModuleTerminalResultOrigin {
    VALIDATED_INVENTORY_ABSENCE,
    NON_DISPATCH,
    LEDGER_TERMINAL,
}
