/*
 * Marks a reply that came back as HTML where JSON was expected.
 */
package com.welrivex.dashobd.vin

internal class VpicHtmlResponseException : RuntimeException("NHTSA returned HTML instead of JSON")
