/*
 * A plain enum of five constants, with no fields or methods.
 */
package zenvolor.bt

enum class AdapterInitStrategy {
    ELM327_STRICT,
    ELM327_TOLERANT,
    STN_COMPATIBLE,
    BMW_CABLE,
    UNSUPPORTED_PROPRIETARY,
}
