/*
 * Pairs one concept name with the source it was attributed to.
 */
package com.welrivex.dashobd.regulated

data class RegulatedSemanticValue(val concept: String, val source: RegulatedSource)
