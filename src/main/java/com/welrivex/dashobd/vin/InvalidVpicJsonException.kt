/*
 * Unchecked exception whose fixed message reports invalid JSON from NHTSA.
 */
package com.welrivex.dashobd.vin

class InvalidVpicJsonException : RuntimeException("NHTSA returned invalid JSON")
