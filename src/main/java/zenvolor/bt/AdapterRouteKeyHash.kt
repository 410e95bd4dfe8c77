@file:JvmName("AdapterPollingProfileStoreKt")

package zenvolor.bt

import java.security.MessageDigest

/** Non-reversible SHA-256 hex digest of the route key, usable as a storage key. */
internal fun AdapterRouteKey.hash(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(toString().toByteArray())
        .joinToString("") { "%02x".format(it) }
