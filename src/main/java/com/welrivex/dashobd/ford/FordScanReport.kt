package com.welrivex.dashobd.ford

/** Rollup of one catalog-driven scan — which modules were touched and the fault/reach totals. */
data class FordScanReport(
    val modulesConfigured: Int,
    val modulesReached: Int,
    val totalFaults: Int,
    val results: List<FordModuleReadResult>,
)
