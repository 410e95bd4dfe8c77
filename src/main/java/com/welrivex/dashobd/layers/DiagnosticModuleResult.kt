/*
 * Records one completed diagnostic module, identified only by its string id.
 */
package com.welrivex.dashobd.layers

data class DiagnosticModuleResult(
    val moduleId: String,
)
