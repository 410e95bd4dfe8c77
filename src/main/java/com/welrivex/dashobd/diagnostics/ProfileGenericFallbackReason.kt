/*
 * Two constants naming why diagnostics fell back to a generic profile.
 */
package com.welrivex.dashobd.diagnostics

enum class ProfileGenericFallbackReason {
    NoMatchingProfile,
    ProfileDataDegraded,
}
