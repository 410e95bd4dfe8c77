package com.welrivex.dashobd.regulated

/**
 * SUPPORTED: a path answered and the product has a binding for the work. NOT_YET_MAPPED: the
 * transport works but no binding exists. UNAVAILABLE_TRANSPORT: no usable path answered.
 */
enum class RegulatedAvailability { SUPPORTED, NOT_YET_MAPPED, UNAVAILABLE_TRANSPORT }
