/*
 * Collapses each fine-grained ProbeStage into a coarser DiagnosticEvidencePhase, merging all
 * transport setup stages into SOCKET and four link-setup stages into HANDSHAKE.
 */
package zenvolor.diagnostic

import zenvolor.bt.ProbeStage

/**
 * With no else branch, a newly added ProbeStage breaks compilation until it is mapped here.
 */
fun ProbeStage.toEvidencePhase(): DiagnosticEvidencePhase = when (this) {
    ProbeStage.DISCOVERY -> DiagnosticEvidencePhase.DISCOVERY
    ProbeStage.SOCKET, ProbeStage.GATT, ProbeStage.USB_PERMISSION, ProbeStage.USB_DRIVER, ProbeStage.USB_BAUD ->
        DiagnosticEvidencePhase.SOCKET
    ProbeStage.INIT -> DiagnosticEvidencePhase.INIT
    ProbeStage.PROTOCOL -> DiagnosticEvidencePhase.PROTOCOL
    ProbeStage.ECU_HANDSHAKE, ProbeStage.DCAN_INIT, ProbeStage.KLINE_INIT, ProbeStage.CABLE_ECHO ->
        DiagnosticEvidencePhase.HANDSHAKE
    ProbeStage.POLL -> DiagnosticEvidencePhase.DISCONNECT
}
