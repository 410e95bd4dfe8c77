/*
 * Lists the kinds of service function, each with a label for display, and marks every kind except
 * code reading and identification as mutating.
 */
package com.welrivex.dashobd.servicefunctions

enum class ServiceFunctionCategory(val displayName: String) {
    CODE_READ("Code Read"),
    CODE_CLEARING("Code Clearing"),
    IDENTIFICATION("Identification"),
    ADAPTATION_RESET("Adaptation Reset"),
    RELEARN("Relearn"),
    MAINTENANCE_RESET("Maintenance Reset"),
    CALIBRATION("Calibration"),
    SERVICE_MODE("Service Mode"),
    EMISSIONS_SERVICE("Emissions Service"),
    BATTERY_SERVICE("Battery Service"),
    TRANSMISSION_SERVICE("Transmission Service"),
    BRAKE_SERVICE("Brake Service");

    /**
     * Any category not in READ_ONLY_CATEGORIES counts as mutating, so new entries are mutating by
     * default.
     */
    fun isMutating(): Boolean = this !in READ_ONLY_CATEGORIES

    companion object {
        private val READ_ONLY_CATEGORIES = setOf(CODE_READ, IDENTIFICATION)
    }
}
