package zenvolor.report

import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.NormalizedSignal
import zenvolor.domain.VehicleCategory

/**
 * Paquete de diagnóstico estructurado para reportar un problema.
 *
 * NO incluye:
 * - Números de teléfono completos
 * - Nombres o emails
 * - IDs permanentes de dispositivo
 * - MAC addresses
 * - VIN / placa en crudo
 * - Información de GPS precisa
 *
 * SÍ incluye:
 * - Versión de app
 * - Tipo de vehículo y modelo
 * - Adaptador y firmware
 * - Protocolo OBD detectado
 * - Últimos DTC leídos
 * - Compatibilidad por señal (supported/unsupported)
 * - Valores de prueba actuales
 * - Errores recientes de conexión
 */
data class ReportIssuePackage(
    // ── Metadatos del reporte ────────────────────────────────
    val reportId: String,
    val timestampMs: Long,
    val appVersion: String,
    val issueType: IssueType,
    val userDescription: String,
    val includesDiagnosticPackage: Boolean,

    // ── Diagnóstico técnico ──────────────────────────────────
    val vehicleCategory: VehicleCategory = VehicleCategory.UNKNOWN,
    val vehicleDisplayName: String = "",
    val detectedProtocol: DiagnosticProtocolFamily = DiagnosticProtocolFamily.UNKNOWN,
    val isMotorcycleBeta: Boolean = false,
    val adapterDisplayName: String = "",
    val adapterConnectionType: String = "",
    val adapterFirmware: String = "",

    // ── Compatibilidad por señal ─────────────────────────────
    val supportedSignals: List<NormalizedSignal> = emptyList(),
    val unsupportedSignals: List<NormalizedSignal> = emptyList(),

    // ── Valores de prueba ────────────────────────────────────
    val currentSignalValues: Map<NormalizedSignal, String> = emptyMap(),

    // ── DTC ──────────────────────────────────────────────────
    val recentDtcs: List<String> = emptyList(),
    val milOn: Boolean = false,

    // ── Errores recientes ────────────────────────────────────
    val recentConnectionErrors: List<String> = emptyList(),
    val connectionReason: String = "",

    // ── Offline ──────────────────────────────────────────────
    val isSavedLocally: Boolean = false,
)
