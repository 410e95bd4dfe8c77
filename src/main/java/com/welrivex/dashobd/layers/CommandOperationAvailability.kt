/*
 * Whether a registered operation may run; the firewall refuses anything not AVAILABLE.
 */
package com.welrivex.dashobd.layers

enum class CommandOperationAvailability {
    AVAILABLE,
    NOT_YET_MAPPED,
}
