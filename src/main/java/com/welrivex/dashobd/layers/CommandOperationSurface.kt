/*
 * Groups of commands that a registered operation can belong to.
 */
package com.welrivex.dashobd.layers

enum class CommandOperationSurface {
    ADAPTER,
    SAE,
    UDS,
    EDIABAS,
    SERVICE_FUNCTION,
}
