/*
 * Safety tag of an operation; the firewall refuses UNKNOWN and mixed tags.
 */
package com.welrivex.dashobd.layers

enum class CommandSafetyClass {
    READ_ONLY,
    MUTATION,
    CONTROL,
    UNKNOWN,
}
