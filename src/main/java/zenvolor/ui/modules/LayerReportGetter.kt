/*
 * Receiver lambda that returns a publication state's nullable layerReport property.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticScanReport

internal val layerReportGetter: ModulesPublicationUiState.() -> DiagnosticScanReport? =
    { layerReport }
