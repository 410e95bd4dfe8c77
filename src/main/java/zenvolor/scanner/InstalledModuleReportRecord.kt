/*
 * One report row per physical module instance: its reported module keys, its display address, its
 * terminal status with an optional reason, and the inventory sources it came from.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.ModuleInventorySource
import com.welrivex.dashobd.layers.PhysicalModuleInstanceId

public data class InstalledModuleReportRecord(
    val physicalId: PhysicalModuleInstanceId,
    val reportedModuleKeys: Set<String>,
    val addressDisplay: String,
    val status: ModuleTerminalStatus,
    val reason: ModuleTerminalReason?,
    val provenance: Set<ModuleInventorySource>,
)
