/*
 * Names the loading step at which a PackagedDataIssue was recorded.
 */
package com.welrivex.dashobd.packageddata

enum class AssetLoadStage {
    LIST,
    OPEN,
    DECODE,
    VALIDATE,
}
