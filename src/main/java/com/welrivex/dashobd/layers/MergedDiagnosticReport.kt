/*
 * Groups merged faults under their modules to form one diagnostic report.
 */
package com.welrivex.dashobd.layers

data class MergedDiagnosticReport(
    val modules: List<MergedModule>,
) {
    /**
     * Adds up the fault list sizes of all modules, so modules with 2 and 3 faults give 5.
     */
    val uniqueFaultCount: Int
        get() = modules.sumOf { it.faults.size }
}
