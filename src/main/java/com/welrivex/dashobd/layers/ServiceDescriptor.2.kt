package com.welrivex.dashobd.layers

/**
 * Length cap for operation ids; internal, so visible only inside this module.
 */
internal const val MAX_OPERATION_ID_LENGTH = 128
