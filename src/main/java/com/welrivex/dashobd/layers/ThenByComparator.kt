/*
 * Comparator that defers to a base comparator and breaks only its ties by comparing both values as
 * Numbers converted to Int.
 */
package com.welrivex.dashobd.layers

import kotlin.comparisons.compareValues

internal class ThenByComparator<T>(private val baseComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = baseComparator.compare(a, b)
        return if (result != 0) {
            result
        } else {
            // On a tie, T must be a Number; 2.9 and 2.1 both become 2, so the result is 0.
            compareValues((a as Number).toInt(), (b as Number).toInt())
        }
    }
}
