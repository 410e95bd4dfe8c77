/*
 * Lists UDS addressing variants, each carrying its header width and flags marking functional or
 * extended addressing.
 */
package com.welrivex.dashobd.uds

enum class UdsAddressingMode(
    val headerWidth: Int,
    val functional: Boolean,
    val extended: Boolean,
) {
    FUNCTIONAL_11_BIT(3, functional = true, extended = false),
    PHYSICAL_11_BIT(3, functional = false, extended = false),
    FUNCTIONAL_29_BIT(8, functional = true, extended = false),
    PHYSICAL_29_BIT(8, functional = false, extended = false),
    /**
     * Only this entry sets extended; it is physical with an 11-bit width.
     */
    EXTENDED_11_BIT(3, functional = false, extended = true),
}
