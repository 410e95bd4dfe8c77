/*
 * Lists the three live channels an inventory entry can come from.
 */
package com.welrivex.dashobd.layers

enum class ModuleInventorySource {
    LIVE_GATEWAY,
    LIVE_VEHICLE_ORDER,
    LIVE_DIRECT_SCAN,
}
