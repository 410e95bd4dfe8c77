package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.uds.UdsScanReport
import com.welrivex.dashobd.vehicle.VehicleModule

/** Wraps a UDS scan action so it accepts and ignores a provider capability. */
internal fun createUdsScanPassthrough(
    udsScan: suspend (DiagnosticSession, List<VehicleModule>, List<String>) -> UdsScanReport
): suspend (
    DiagnosticProviderCapability,
    DiagnosticSession,
    List<VehicleModule>,
    List<String>
) -> UdsScanReport = { _, session, modules, protocolTokens ->
    udsScan(session, modules, protocolTokens)
}
