package com.welrivex.dashobd.layers

/** Stages of [DiagnosticLayerDescriptor]; layers are planned in this order. */
enum class DiagnosticLayerStage {
    /**
     * Ordinal order drives planning order and which optional layers keep budget.
     */
    REGULATED_OBD,
    GENERIC_ADDRESSED,
    MANUFACTURER,
}
