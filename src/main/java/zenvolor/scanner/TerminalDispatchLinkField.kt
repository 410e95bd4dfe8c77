/*
 * Four fields that terminal and physical dispatch evidence both carry.
 */
package zenvolor.scanner

enum class TerminalDispatchLinkField {
    PHYSICAL_GENERATION,
    PHYSICAL_ADDRESS,
    OPERATION_ID,
    PROVIDER_ID,
}
