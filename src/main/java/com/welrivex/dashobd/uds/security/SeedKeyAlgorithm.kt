package com.welrivex.dashobd.uds.security

/**
 * Seed->key transform, supplied per OEM.
 */
interface SeedKeyAlgorithm {
    /**
     * Compute the security key for [seed] at security [level].
     */
    fun computeKey(seed: ByteArray, level: Int): ByteArray
}
