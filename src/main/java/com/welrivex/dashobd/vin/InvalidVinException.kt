/*
 * Extends IllegalArgumentException, so handlers for that type also catch it.
 */
package com.welrivex.dashobd.vin

class InvalidVinException(message: String) : IllegalArgumentException(message)
