/*
 * Decides whether a service function needs expert mode and whether it matches a reviewed list. A
 * function is a reviewed read only when its id is in one of the read sets and its steps equal the
 * one expected step. Every other function requires expert mode. Listed state-changing functions
 * count as reviewed but still require expert mode.
 */
package com.welrivex.dashobd.servicefunctions

object ServiceFunctionExpertPolicy {
    private val vinReads = setOf(
        "bmw.read_vin", "ford.read_vin", "gm.read_vin", "honda.read_vin", "hk.read_vin",
        "porsche.read_vin", "stellantis.read_vin", "toyota.read_vin", "vag.read_vin")
    private val dtcReads = setOf(
        "bmw.read_module_dtcs", "ford.read_module_dtcs", "gm.read_module_dtcs",
        "honda.read_module_dtcs", "hk.read_module_dtcs", "porsche.read_module_dtcs",
        "stellantis.read_module_dtcs", "toyota.read_module_dtcs", "vag.read_module_dtcs")
    /**
     * Ids here count as reviewed by id alone, with no check of their steps.
     */
    private val stateChanges = setOf(
        "bmw.clear_module_dtcs", "ford.clear_module_dtcs", "gm.clear_module_dtcs",
        "honda.clear_module_dtcs", "hk.clear_module_dtcs", "porsche.clear_module_dtcs",
        "stellantis.clear_module_dtcs", "toyota.clear_module_dtcs", "vag.clear_module_dtcs",
        "generic_clear_pcm_dtcs", "generic_clear_tcm_dtcs", "generic_battery_registration",
        "generic_dpf_regen", "generic_egr_reset", "generic_epb_service_mode",
        "generic_fuel_emissions_adaptations_reset", "generic_oil_service_reset",
        "generic_sas_calibration", "generic_throttle_relearn", "generic_tpms_relearn",
        "generic_transmission_adaptations_reset", "generic_transmission_fluid_reset")

    fun requiresExpertMode(function: ServiceFunction): Boolean = !isReviewedRead(function)

    fun isReviewed(function: ServiceFunction): Boolean =
        function.id in stateChanges || isReviewedRead(function)

    /**
     * Steps are compared with == against a one-element list, so a listed read whose pack adds a
     * step or sends another request is not a reviewed read.
     */
    private fun isReviewedRead(function: ServiceFunction): Boolean = when (function.id) {
        in vinReads -> function.steps == listOf(ServiceFunctionStep.SendObd("0902"))
        in dtcReads -> function.steps == listOf(ServiceFunctionStep.ReadDtcs())
        else -> false
    }
}
