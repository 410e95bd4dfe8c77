/*
 * Whether a UDS response matched the generation of its request.
 */
package com.welrivex.dashobd.regulated

enum class UdsSessionFenceOutcome { CURRENT_GENERATION, STALE_GENERATION }
