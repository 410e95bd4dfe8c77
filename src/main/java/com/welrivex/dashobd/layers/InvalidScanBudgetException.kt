/*
 * Being an IllegalArgumentException subtype, it is caught by handlers for that type.
 */
package com.welrivex.dashobd.layers

class InvalidScanBudgetException(message: String) : IllegalArgumentException(message)
