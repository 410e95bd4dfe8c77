/*
 * Holds a serializable vehicle filter whose null fields match anything; matches tests each set
 * field in turn and rejects a vehicle that lacks that value.
 */
package com.welrivex.dashobd.vehicle

import kotlinx.serialization.Serializable

@Serializable
data class VehicleSupportRule(
    val make: String? = null,
    val model: String? = null,
    val yearFrom: Int? = null,
    val yearTo: Int? = null,
    val engineCode: String? = null
) {
    fun matches(
        make: String?,
        model: String?,
        year: Int?,
        engineCode: String?
    ): Boolean {
        if (this.make != null && (make == null || !this.make.equals(make, ignoreCase = true))) return false
        if (this.model != null && (model == null || !modelMatches(this.model, model))) return false
        // Both year bounds are inclusive: with 2010 to 2015, the years 2010 and 2015 pass and 2016
        // fails.
        if (yearFrom != null && (year == null || year < yearFrom)) return false
        if (yearTo != null && (year == null || year > yearTo)) return false
        if (this.engineCode != null && (engineCode == null || !this.engineCode.equals(engineCode, ignoreCase = true))) return false
        return true
    }

    /** case-insensitive match; ruleModel also matches as a prefix of vehicleModel unless a digit follows the prefix */
    private fun modelMatches(ruleModel: String, vehicleModel: String): Boolean {
        val rule = ruleModel.trim()
        val veh = vehicleModel.trim()
        // A rule model made only of blanks matches only a blank vehicle model.
        if (rule.isEmpty()) return veh.isEmpty()
        if (veh.equals(rule, ignoreCase = true)) return true
        if (!veh.regionMatches(0, rule, 0, rule.length, ignoreCase = true)) return false
        val next = veh.getOrNull(rule.length)
        // A non-digit after the prefix allows the match, so rule "A4" passes "A4 Avant" but not
        // "A45".
        return next?.isDigit() != true
    }
}
