/*
 * Describes one BMW platform by its chassis, models, model-year span and protocol family, and
 * checks whether a year falls in that span.
 */
package com.welrivex.dashobd.vehicle

import kotlin.ranges.IntRange

data class BmwPlatformDescriptor(
    val platformId: String,
    val manufacturer: String = "BMW",
    val chassisCode: String,
    val modelNames: Set<String>,
    val modelYearRange: IntRange,
    val modelYearRangeBasis: String,
    val protocolFamily: BmwProtocolFamily,
    val corpusSelector: String
) {
    /**
     * Both ends count, so a span of 2005..2010 accepts 2005 and 2010.
     */
    fun coversModelYear(year: Int): Boolean = year in modelYearRange
}
