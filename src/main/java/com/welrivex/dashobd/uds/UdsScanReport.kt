/*
 * Summarises a module scan: how many modules were configured and reached, the total fault count
 * and the per-module results.
 */
package com.welrivex.dashobd.uds

data class UdsScanReport(
    val modulesConfigured: Int,
    val modulesReached: Int,
    val totalFaults: Int,
    val results: List<UdsModuleResult>
)
