/*
 * Carries an HTTP status code on a thrown error, exposed as statusCode.
 */
package com.welrivex.dashobd.vin

internal class VpicHttpException(val statusCode: Int) : RuntimeException("NHTSA HTTP $statusCode")
