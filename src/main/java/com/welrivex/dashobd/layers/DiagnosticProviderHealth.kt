package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

/** Coarse health state of a diagnostic provider. */
@Serializable
enum class DiagnosticProviderHealth {
    /**
     * Constants serialize by name, so renaming one changes the stored form.
     */
    AVAILABLE,
    UNAVAILABLE,
    UNHEALTHY,
}
