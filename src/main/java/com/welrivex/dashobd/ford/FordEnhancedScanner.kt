package com.welrivex.dashobd.ford

internal suspend fun <K> MutableMap<K, Boolean>.getOrPutSuspend(key: K, defaultValue: suspend () -> Boolean): Boolean {
    val existing = this[key]
    // A stored false counts as present, so defaultValue runs only for absent keys.
    if (existing != null) return existing
    val newValue = defaultValue()
    this[key] = newValue
    return newValue
}
