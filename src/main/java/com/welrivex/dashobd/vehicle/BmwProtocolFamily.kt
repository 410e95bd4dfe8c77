/*
 * Lists the two protocol families that a platform descriptor can name.
 */
package com.welrivex.dashobd.vehicle

enum class BmwProtocolFamily {
    DCAN_KWP2000,
    KLINE_DS2_LEGACY
}
