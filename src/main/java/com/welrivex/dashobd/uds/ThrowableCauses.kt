/*
 * Walks the cause chain, starting with the throwable itself.
 */
package com.welrivex.dashobd.uds

internal fun Throwable.causes(): Sequence<Throwable> = generateSequence(this) { it.cause }
