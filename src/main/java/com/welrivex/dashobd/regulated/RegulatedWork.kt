/*
 * Pairs a work key with a numeric generation counter.
 */
package com.welrivex.dashobd.regulated

data class RegulatedWork(val workKey: String, val generation: Long)
