package com.welrivex.dashobd.packageddata

/**
 * Issue model for packaged asset diagnostics.
 */
data class PackagedDataIssue(
    val assetPath: String,
    val stage: AssetLoadStage,
    val exceptionType: String?,
    val detail: String?,
)
