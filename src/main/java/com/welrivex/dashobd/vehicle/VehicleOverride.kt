/*
 * Optional vehicle year, make, model, trim and engine, each null when unset.
 */
package com.welrivex.dashobd.vehicle

data class VehicleOverride(
    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val engine: String? = null
) {
    /**
     * Blank or whitespace-only text fields count as unset, just like null.
     */
    val isSet: Boolean
        get() = year != null || !make.isNullOrBlank() || !model.isNullOrBlank() ||
            !trim.isNullOrBlank() || !engine.isNullOrBlank()
}
