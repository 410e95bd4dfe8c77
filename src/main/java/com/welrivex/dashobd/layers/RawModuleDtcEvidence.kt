/*
 * Holds three nullable strings as one value, compared field by field.
 */
package com.welrivex.dashobd.layers

data class RawModuleDtcEvidence(val code: String?, val source: String?, val decoded: String?)
