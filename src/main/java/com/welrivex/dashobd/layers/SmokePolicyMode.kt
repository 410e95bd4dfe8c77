/*
 * Lists the two modes a smoke policy can run under.
 */
package com.welrivex.dashobd.layers

enum class SmokePolicyMode {
    ORDINARY_HARDWARE_SMOKE,
    LIVE_AUTHORIZED,
}
