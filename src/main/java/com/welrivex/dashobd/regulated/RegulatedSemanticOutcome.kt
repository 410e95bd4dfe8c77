/*
 * Semantic result kinds, where NOT_YET_MAPPED comes from a missing or non-redistributable binding.
 */
package com.welrivex.dashobd.regulated

enum class RegulatedSemanticOutcome { POSITIVE, NOT_YET_MAPPED }
