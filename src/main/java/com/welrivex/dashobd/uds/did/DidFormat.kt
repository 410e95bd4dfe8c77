/*
 * Names three payload encodings; DidValue.of decodes text only for ASCII.
 */
package com.welrivex.dashobd.uds.did

enum class DidFormat { ASCII, BCD, BYTES }
