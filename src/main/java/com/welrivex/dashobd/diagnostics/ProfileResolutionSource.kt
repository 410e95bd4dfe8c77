/*
 * Three constants recording what a vehicle profile resolution was based on.
 */
package com.welrivex.dashobd.diagnostics

enum class ProfileResolutionSource {
    Vin,
    UserSupplied,
    ExplicitUserSelection,
}
