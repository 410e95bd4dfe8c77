/*
 * Shared constants: protocol name, response-pending NRC 0x78 and clear-all group 0xFFFF.
 */
@file:JvmName("BmwDcanProtocolKt")

package com.welrivex.dashobd.bmw

const val BMW_DCAN_KWP2000_PROTOCOL = "BMW_DCAN_KWP2000"

const val BMW_DCAN_RESPONSE_PENDING = 0x78

const val BMW_DCAN_CLEAR_ALL = 0xFFFF
