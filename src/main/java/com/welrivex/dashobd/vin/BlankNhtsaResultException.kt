/*
 * Unchecked exception with a fixed message about a blank NHTSA result.
 */
package com.welrivex.dashobd.vin

class BlankNhtsaResultException : RuntimeException("NHTSA returned a blank result")
