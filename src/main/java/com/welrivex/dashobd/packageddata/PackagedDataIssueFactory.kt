@file:JvmName("PackagedDataLoadResultKt")

package com.welrivex.dashobd.packageddata

/**
 * Tokens starting with a drive letter or a slash become <path>. Detail is null whenever the
 * message is null.
 */
internal fun packagedDataIssue(
    assetPath: String,
    stage: AssetLoadStage,
    error: Throwable,
): PackagedDataIssue = PackagedDataIssue(
    assetPath = assetPath,
    stage = stage,
    exceptionType = error::class.simpleName,
    // Collapse whitespace, mask file paths and cap the length of the message.
    detail = error.message
        ?.replace(Regex("\\s+"), " ")
        ?.replace(Regex("([A-Za-z]:\\\\|/)[^\\s]+"), "<path>")
        ?.take(240),
)
