package com.welrivex.dashobd.diagnostics

/**
 * Private to this file, so only DiagnosticSession code can read this header.
 */
private const val DEFAULT_FC_HEADER = "7E0"
