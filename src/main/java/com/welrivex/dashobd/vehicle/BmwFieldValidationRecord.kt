package com.welrivex.dashobd.vehicle

/**
 * Evidence metadata for a BMW validation session. No VIN or raw identifier
 * payload is represented here.
 */
data class BmwFieldValidationRecord(
    val platformId: String,
    val chassisCode: String,
    val modelYear: Int,
    val engineFamily: String?,
    val transport: String,
    val adapter: String,
    val appVersion: String,
    val corpusFingerprint: String?,
    val evidenceId: String
)
