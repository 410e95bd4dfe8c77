package com.welrivex.dashobd.connection

import android.content.Context
import zenvolor.hasRequiredBluetoothPermissions
import zenvolor.requiredBluetoothPermissions

/**
 * Delegates to the zenvolor helpers and adds no checks of its own.
 */
object BluetoothPermissionHelper {

    fun requiredPermissions(): List<String> = requiredBluetoothPermissions().toList()

    fun hasRequiredPermissions(context: Context): Boolean =
        hasRequiredBluetoothPermissions(context)
}
