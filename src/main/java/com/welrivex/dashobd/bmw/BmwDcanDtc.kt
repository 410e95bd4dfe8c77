/*
 * Holds one trouble-code entry: code and status as strings, plus a separate active flag.
 */
package com.welrivex.dashobd.bmw

data class BmwDcanDtc(
    val code: String,
    val status: String,
    val active: Boolean,
)
