package com.welrivex.dashobd.diagnostics

/**
 * Canonical timeout values for diagnostic probes.
 */
object DiagnosticTimeouts {
    /** Default read timeout for OBD commands (3 seconds) */
    const val DEFAULT_COMMAND_MS = 3_000L
    
    /** Timeout for slow operations like VIN reading (4 seconds) */
    const val VIN_READ_MS = 4_000L
    
    /** Timeout for init/config commands (5 seconds) */
    const val INIT_COMMAND_MS = 5_000L
    
    /** Timeout for slow OBD commands (10 seconds) */
    const val SLOW_COMMAND_MS = 10_000L
    
    /** Timeout for BLE connection establishment (15 seconds) */
    const val BLE_CONNECT_MS = 15_000L
    
    /** Timeout for WiFi connection establishment (10 seconds) */
    const val WIFI_CONNECT_MS = 10_000L
    
    /** Timeout for USB device open (5 seconds) */
    const val USB_OPEN_MS = 5_000L
    
    /** Maximum time for individual ISO-TP frame read (2 seconds) */
    const val ISOTP_FRAME_MS = 2_000L
    
    /** Maximum time for complete service function (30 seconds) */
    const val SERVICE_FUNCTION_MS = 30_000L
}
