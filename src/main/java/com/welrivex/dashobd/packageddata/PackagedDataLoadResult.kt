/*
 * Wraps a packaged-data load outcome: a value alone, a value with issues, or issues with no usable
 * value.
 */
package com.welrivex.dashobd.packageddata

/** Distinguishes a fully-loaded asset set from degraded runtime data. */
sealed interface PackagedDataLoadResult<out T> {
    data class Complete<T>(val value: T) : PackagedDataLoadResult<T>

    data class Partial<T>(
        val value: T,
        val issues: List<PackagedDataIssue>,
    ) : PackagedDataLoadResult<T> {
        init {
            // An empty issue list throws IllegalArgumentException here and in Failed, so
            // issue-free loads must use Complete.
            require(issues.isNotEmpty()) { "Partial packaged-data result requires at least one issue" }
        }
    }

    data class Failed(val issues: List<PackagedDataIssue>) : PackagedDataLoadResult<Nothing> {
        init {
            require(issues.isNotEmpty()) { "Failed packaged-data result requires at least one issue" }
        }
    }
}
