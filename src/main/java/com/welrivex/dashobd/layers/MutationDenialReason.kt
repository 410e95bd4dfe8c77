/*
 * Why MutationFirewall refused: no registered policy, or a policy that is not executable.
 */
package com.welrivex.dashobd.layers

enum class MutationDenialReason {
    UNREGISTERED,
    COVERAGE_NOT_EXECUTABLE,
}
