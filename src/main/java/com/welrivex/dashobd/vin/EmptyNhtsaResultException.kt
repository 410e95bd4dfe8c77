/*
 * Unchecked exception with a fixed message saying NHTSA returned no results.
 */
package com.welrivex.dashobd.vin

class EmptyNhtsaResultException : RuntimeException("NHTSA returned no results")
