/*
 * Chooses which initializer routine CableKLineLink runs before talking to a module.
 */
package com.welrivex.dashobd.cable

enum class CableKLineMode { KWP_FAST_10400, ISO9141_SLOW_5_BAUD }
