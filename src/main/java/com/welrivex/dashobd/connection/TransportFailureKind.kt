/*
 * The two kinds of transport failure: a timeout or an exception.
 */
package com.welrivex.dashobd.connection

enum class TransportFailureKind {
    TIMEOUT, EXCEPTION
}
