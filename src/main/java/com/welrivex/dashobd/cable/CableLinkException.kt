/*
 * Thrown by the K-line link on disabled use, echo mismatch or timeouts.
 */
package com.welrivex.dashobd.cable

class CableLinkException(message: String) : Exception(message)
