/*
 * Builds a fixed catalogue of diagnostic command operations and hands it to a
 * CommandPolicyRegistry. Each entry is tagged with its surface, safety class, availability, smoke
 * and real-vehicle eligibility, simulator contracts and required coverage. Two private factories
 * supply the defaults: operation derives most fields from safety and availability, and
 * shippedFunction overrides several of them for service-function entries. Object properties
 * initialise in textual order, so the helper lists must stay above operations, and operations and
 * the service-byte map must stay above registry; moving one below a property that reads it would
 * leave that reader seeing it uninitialised. The service-byte map backs finalOperationForService
 * and, with the two adapter ids, forms the registry's built-in final bindings.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.servicefunctions.CoverageStatus

/**
 * Production command policy authority seeded with the implemented and
 * placeholder entry points.
 */
object ProductionCommandPolicyRegistry {
    /**
     * Listed both as an operation and directly in builtInFinalBindings, because no service byte
     * maps to it.
     */
    val ADAPTER_READ_SUPPORT =
        DiagnosticProviderOperationId("adapter.read-support-configuration")
    /**
     * Like ADAPTER_READ_SUPPORT, it reaches the built-in final bindings only by being added
     * explicitly in registry.
     */
    val ISOTP_READ_FLOW_CONTROL =
        DiagnosticProviderOperationId("isotp.read-flow-control")

    /**
     * This is the default simulator contract set for every entry whose safety class is not
     * READ_ONLY, whether MUTATION or CONTROL. It applies through operation's default, and
     * shippedFunction passes none of its own, so mutating service functions carry it too.
     * Read-only entries get an empty set unless they pass their own, as the two
     * service-functions.* reads at the end of operations do.
     */
    private val sharedSimulatorContracts = setOf(
        "FUNC-SIM-001",
        "FUNC-SIM-002",
        "FUNC-SIM-003",
        "FUNC-SIM-004",
        "FUNC-SIM-005"
    )

    /**
     * A default parameter can refer to parameters declared before it, so overriding safety or
     * availability shifts every derived value. For READ_ONLY with the default AVAILABLE, it gives
     * smokeAllowed true, ALLOWED, providerOperationId equal to id, no contracts and
     * OFFLINE_TESTED. For sae.mode-04 (MUTATION, SAE), it gives smokeAllowed false, EXCLUDED, the
     * five shared contracts, and standardized true. smokeAllowed does not look at availability, so
     * a read-only NOT_YET_MAPPED entry stays smoke-eligible unless it overrides smokeAllowed.
     * safetyClasses is always a one-element set, and the id strings are wrapped only when
     * non-null.
     */
    private fun operation(
        id: String,
        label: String,
        surface: CommandOperationSurface,
        safety: CommandSafetyClass,
        highRisk: Boolean = false,
        availability: CommandOperationAvailability = CommandOperationAvailability.AVAILABLE,
        smokeAllowed: Boolean = safety == CommandSafetyClass.READ_ONLY,
        vehicleCoverage: CommandVehicleCoverage =
            if (smokeAllowed) CommandVehicleCoverage.ALLOWED else CommandVehicleCoverage.EXCLUDED,
        uiOperationId: String? = null,
        providerOperationId: String? =
            if (availability == CommandOperationAvailability.AVAILABLE) id else null,
        functionPackId: String? = null,
        simulatorContracts: Set<String> =
            if (safety == CommandSafetyClass.READ_ONLY) emptySet() else sharedSimulatorContracts,
        requiredCoverage: CoverageStatus = if (availability == CommandOperationAvailability.AVAILABLE) {
            // Any AVAILABLE entry that passes no requiredCoverage must be offline tested.
            CoverageStatus.OFFLINE_TESTED
        } else {
            // Reached for every availability other than AVAILABLE, which also nulls the default
            // providerOperationId. sae.mode-08 therefore ends up PLACEHOLDER with no provider id.
            CoverageStatus.PLACEHOLDER
        },
        standardized: Boolean =
            surface == CommandOperationSurface.SAE || surface == CommandOperationSurface.UDS
    ) = RegisteredCommandOperation(
        operationId = DiagnosticProviderOperationId(id),
        label = label,
        surface = surface,
        safetyClasses = setOf(safety),
        highRisk = highRisk,
        availability = availability,
        smokeAllowed = smokeAllowed,
        automatedRealVehicleCoverage = vehicleCoverage,
        uiOperationId = uiOperationId?.let(::DiagnosticProviderOperationId),
        providerOperationId = providerOperationId?.let(::DiagnosticProviderOperationId),
        functionPackId = functionPackId,
        simulatorContracts = simulatorContracts,
        requiredCoverage = requiredCoverage,
        isStandardizedGenericOperation = standardized
    )

    /**
     * The surface is always SERVICE_FUNCTION, so standardized comes only from the flag, which
     * defaults to false. uiOperationId and functionPackId always equal id, while
     * providerOperationId is set only when hasProviderIdentity is true. Coverage is taken from the
     * caller rather than derived. Every call in this object pairs AVAILABLE with OFFLINE_TESTED
     * and NOT_YET_MAPPED with PLACEHOLDER.
     */
    private fun shippedFunction(
        id: String,
        label: String,
        safety: CommandSafetyClass,
        availability: CommandOperationAvailability,
        coverage: CoverageStatus,
        highRisk: Boolean = false,
        standardized: Boolean = false,
        hasProviderIdentity: Boolean = false
    ) = operation(
        id = id,
        label = label,
        surface = CommandOperationSurface.SERVICE_FUNCTION,
        safety = safety,
        highRisk = highRisk,
        availability = availability,
        // Runtime smoke is limited to available read-only operations; everything
        // else stays ineligible.
        smokeAllowed = availability == CommandOperationAvailability.AVAILABLE &&
            safety == CommandSafetyClass.READ_ONLY,
        vehicleCoverage = when {
            // Any mutating or control function is excluded whatever its availability. For example,
            // generic_clear_pcm_dtcs (MUTATION, AVAILABLE) gets EXCLUDED and smokeAllowed false.
            safety != CommandSafetyClass.READ_ONLY -> CommandVehicleCoverage.EXCLUDED
            // bmw.read_vin (read-only, available) gets ALLOWED. bmw.read_module_dtcs (read-only,
            // NOT_YET_MAPPED) falls to VERIFIED_SOURCE_ONLY with smoke disallowed, where
            // operation's own default would have given EXCLUDED.
            availability == CommandOperationAvailability.AVAILABLE -> CommandVehicleCoverage.ALLOWED
            else -> CommandVehicleCoverage.VERIFIED_SOURCE_ONLY
        },
        uiOperationId = id,
        providerOperationId = if (hasProviderIdentity) id else null,
        functionPackId = id,
        requiredCoverage = coverage,
        standardized = standardized,
    )

    /**
     * Nine prefixes times three functions gives 27 entries, grouped per prefix as read_vin,
     * read_module_dtcs, clear_module_dtcs; "bmw" yields bmw.read_vin, bmw.read_module_dtcs and
     * bmw.clear_module_dtcs. All 27 carry a provider id, and only the read_vin entries are
     * AVAILABLE.
     */
    private val manufacturerServiceFunctionOperations =
        listOf(
            "bmw",
            "ford",
            "gm",
            "hk",
            "honda",
            "porsche",
            "stellantis",
            "toyota",
            "vag",
        ).flatMap { prefix ->
            listOf(
                shippedFunction(
                    id = "$prefix.read_vin",
                    label = "Read VIN",
                    safety = CommandSafetyClass.READ_ONLY,
                    availability = CommandOperationAvailability.AVAILABLE,
                    coverage = CoverageStatus.OFFLINE_TESTED,
                    hasProviderIdentity = true,
                ),
                shippedFunction(
                    id = "$prefix.read_module_dtcs",
                    label = "Read Module DTCs",
                    safety = CommandSafetyClass.READ_ONLY,
                    availability = CommandOperationAvailability.NOT_YET_MAPPED,
                    coverage = CoverageStatus.PLACEHOLDER,
                    hasProviderIdentity = true,
                ),
                shippedFunction(
                    id = "$prefix.clear_module_dtcs",
                    label = "Clear Module DTCs",
                    safety = CommandSafetyClass.MUTATION,
                    availability = CommandOperationAvailability.NOT_YET_MAPPED,
                    coverage = CoverageStatus.PLACEHOLDER,
                    hasProviderIdentity = true,
                ),
            )
        }

    /**
     * There are 13 entries, none of them read-only, so each gets EXCLUDED, no smoke eligibility
     * and the shared simulator contracts. None sets hasProviderIdentity, so every
     * providerOperationId is null, including the two AVAILABLE clears. Those two clears are the
     * only standardized entries here, and generic_dpf_regen is the only one flagged high-risk.
     */
    private val genericServiceFunctionOperations = listOf(
        shippedFunction(
            id = "generic_battery_registration",
            label = "Battery Registration (BMS)",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
        shippedFunction(
            id = "generic_clear_pcm_dtcs",
            label = "Clear PCM Codes",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.AVAILABLE,
            coverage = CoverageStatus.OFFLINE_TESTED,
            standardized = true,
        ),
        shippedFunction(
            id = "generic_clear_tcm_dtcs",
            label = "Clear TCM Codes",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.AVAILABLE,
            coverage = CoverageStatus.OFFLINE_TESTED,
            standardized = true,
        ),
        shippedFunction(
            id = "generic_dpf_regen",
            label = "DPF Regen",
            safety = CommandSafetyClass.CONTROL,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
            highRisk = true,
        ),
        shippedFunction(
            id = "generic_egr_reset",
            label = "EGR Reset",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
        shippedFunction(
            id = "generic_epb_service_mode",
            label = "Brakes (EPB) Service Mode",
            safety = CommandSafetyClass.CONTROL,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
        shippedFunction(
            id = "generic_fuel_emissions_adaptations_reset",
            label = "Fuel & Emissions Adaptations",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
        shippedFunction(
            id = "generic_oil_service_reset",
            label = "Oil/Inspection Light Reset",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
        shippedFunction(
            id = "generic_sas_calibration",
            label = "Steering Angle Sensor (SAS)",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
        shippedFunction(
            id = "generic_throttle_relearn",
            label = "Throttle Adaptations",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
        shippedFunction(
            id = "generic_tpms_relearn",
            label = "Tire Pressure Monitoring (TPMS)",
            safety = CommandSafetyClass.CONTROL,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
        shippedFunction(
            id = "generic_transmission_adaptations_reset",
            label = "Transmission Adaptations",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
        shippedFunction(
            id = "generic_transmission_fluid_reset",
            label = "Transmission Fluid Reset",
            safety = CommandSafetyClass.MUTATION,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            coverage = CoverageStatus.PLACEHOLDER,
        ),
    )

    /**
     * There are 22 explicit entries, then the 27 manufacturer and 13 generic functions, then two
     * service-functions reads, 64 in total. The adapter entries pass a providerOperationId equal
     * to what the default would give. bmw.kwp.18 and kwp.81 use the UDS surface, so their
     * standardized default is true. The EDIABAS reads override vehicleCoverage, since the default
     * would be ALLOWED. The last two entries set every derived field explicitly and bring their
     * own contract sets.
     */
    val operations: List<RegisteredCommandOperation> = listOf(
        operation(
            ADAPTER_READ_SUPPORT.value,
            "Audited adapter configuration used by diagnostic reads",
            CommandOperationSurface.ADAPTER,
            CommandSafetyClass.READ_ONLY,
            providerOperationId = ADAPTER_READ_SUPPORT.value
        ),
        operation(
            ISOTP_READ_FLOW_CONTROL.value,
            "ISO-TP flow control for an audited read",
            CommandOperationSurface.ADAPTER,
            CommandSafetyClass.READ_ONLY,
            providerOperationId = ISOTP_READ_FLOW_CONTROL.value
        ),
        operation(
            "sae.mode-01.read-current-data",
            "SAE Mode 01 current data",
            CommandOperationSurface.SAE,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "sae.mode-02.read-freeze-frame",
            "SAE Mode 02 freeze-frame data",
            CommandOperationSurface.SAE,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "sae.mode-03.read-confirmed-dtcs",
            "SAE Mode 03 confirmed DTC read",
            CommandOperationSurface.SAE,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "sae.mode-04.clear-emissions-dtcs",
            "SAE Mode 04 clear emissions DTCs",
            CommandOperationSurface.SAE,
            CommandSafetyClass.MUTATION
        ),
        operation(
            "sae.mode-05.read-oxygen-monitoring",
            "SAE Mode 05 oxygen-sensor monitoring",
            CommandOperationSurface.SAE,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "sae.mode-06.read-monitor-results",
            "SAE Mode 06 monitor results",
            CommandOperationSurface.SAE,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "sae.mode-07.read-pending-dtcs",
            "SAE Mode 07 pending DTC read",
            CommandOperationSurface.SAE,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "sae.mode-08.control-on-board-system",
            "SAE Mode 08 on-board system control",
            CommandOperationSurface.SAE,
            CommandSafetyClass.CONTROL,
            highRisk = true,
            availability = CommandOperationAvailability.NOT_YET_MAPPED
        ),
        operation(
            "sae.mode-09.read-vehicle-information",
            "SAE Mode 09 vehicle information",
            CommandOperationSurface.SAE,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "sae.mode-0a.read-permanent-dtcs",
            "SAE Mode 0A permanent DTC read",
            CommandOperationSurface.SAE,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "uds.10.diagnostic-session-control",
            "UDS diagnostic session control",
            CommandOperationSurface.UDS,
            CommandSafetyClass.CONTROL
        ),
        operation(
            "uds.14.clear-diagnostic-information",
            "UDS clear diagnostic information",
            CommandOperationSurface.UDS,
            CommandSafetyClass.MUTATION
        ),
        operation(
            "uds.19.read-dtc-information",
            "UDS read DTC information",
            CommandOperationSurface.UDS,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "uds.22.read-data-by-identifier",
            "UDS read data by identifier",
            CommandOperationSurface.UDS,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "uds.3e.tester-present",
            "UDS tester present keepalive",
            CommandOperationSurface.UDS,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "bmw.kwp.18.read-dtcs",
            "BMW KWP read diagnostic trouble codes",
            CommandOperationSurface.UDS,
            CommandSafetyClass.READ_ONLY
        ),
        operation(
            "bmw.ediabas.live-data",
            "BMW EDIABAS live data",
            CommandOperationSurface.EDIABAS,
            CommandSafetyClass.READ_ONLY,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            vehicleCoverage = CommandVehicleCoverage.VERIFIED_SOURCE_ONLY
        ),
        operation(
            "bmw.ediabas.module-discovery",
            "BMW EDIABAS module discovery",
            CommandOperationSurface.EDIABAS,
            CommandSafetyClass.READ_ONLY,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            vehicleCoverage = CommandVehicleCoverage.VERIFIED_SOURCE_ONLY
        ),
        operation(
            "bmw.ediabas.dtc-read",
            "BMW EDIABAS module DTC read",
            CommandOperationSurface.EDIABAS,
            CommandSafetyClass.READ_ONLY,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            vehicleCoverage = CommandVehicleCoverage.VERIFIED_SOURCE_ONLY
        ),
        operation(
            "kwp.81.start-communication",
            "KWP start communication",
            CommandOperationSurface.UDS,
            CommandSafetyClass.CONTROL
        ),
        *manufacturerServiceFunctionOperations.toTypedArray(),
        *genericServiceFunctionOperations.toTypedArray(),
        operation(
            "service-functions.read-mileage",
            "Mileage/odometer read",
            CommandOperationSurface.SERVICE_FUNCTION,
            CommandSafetyClass.READ_ONLY,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            smokeAllowed = false,
            vehicleCoverage = CommandVehicleCoverage.VERIFIED_SOURCE_ONLY,
            uiOperationId = null,
            providerOperationId = null,
            simulatorContracts = setOf(
                "MILEAGE-EXACT-SOURCE",
                "MILEAGE-UNSUPPORTED",
                "MILEAGE-CONFLICT",
                "MILEAGE-STALE-IDENTITY"
            ),
            standardized = false
        ),
        operation(
            "service-functions.transmission-fluid-counter-read",
            "Transmission-fluid counter read",
            CommandOperationSurface.SERVICE_FUNCTION,
            CommandSafetyClass.READ_ONLY,
            availability = CommandOperationAvailability.NOT_YET_MAPPED,
            smokeAllowed = false,
            vehicleCoverage = CommandVehicleCoverage.VERIFIED_SOURCE_ONLY,
            uiOperationId = null,
            providerOperationId = null,
            simulatorContracts = setOf(
                "TRANS-FLUID-READ-POSITIVE",
                "TRANS-FLUID-READ-UNSUPPORTED",
                "TRANS-FLUID-READ-CONFLICT"
            ),
            standardized = false
        )
    )

    /**
     * Holds the 42 SERVICE_FUNCTION entries (27 manufacturer, 13 generic and the last two), in the
     * same order as operations.
     */
    val serviceFunctionOperations: List<RegisteredCommandOperation> =
        operations.filter { it.surface == CommandOperationSurface.SERVICE_FUNCTION }

    /**
     * Maps 17 request service numbers to ids, each matching an entry in operations; 0x22 gives
     * uds.22.read-data-by-identifier. mapOf keeps insertion order, so values follows this listing.
     * Both the KWP bytes 0x18 and 0x81 share this table with the SAE and UDS bytes, so a new byte
     * must not collide with an existing key.
     */
    private val physicalOperationByService = mapOf(
        0x01 to "sae.mode-01.read-current-data",
        0x02 to "sae.mode-02.read-freeze-frame",
        0x03 to "sae.mode-03.read-confirmed-dtcs",
        0x04 to "sae.mode-04.clear-emissions-dtcs",
        0x05 to "sae.mode-05.read-oxygen-monitoring",
        0x06 to "sae.mode-06.read-monitor-results",
        0x07 to "sae.mode-07.read-pending-dtcs",
        0x08 to "sae.mode-08.control-on-board-system",
        0x09 to "sae.mode-09.read-vehicle-information",
        0x0A to "sae.mode-0a.read-permanent-dtcs",
        0x10 to "uds.10.diagnostic-session-control",
        0x14 to "uds.14.clear-diagnostic-information",
        0x19 to "uds.19.read-dtc-information",
        0x22 to "uds.22.read-data-by-identifier",
        0x3E to "uds.3e.tester-present",
        0x18 to "bmw.kwp.18.read-dtcs",
        0x81 to "kwp.81.start-communication"
    ).mapValues { DiagnosticProviderOperationId(it.value) }

    /**
     * The lookup is by Int, so an absent byte such as 0x2E yields null. A byte passed without
     * masking misses: 0x81 as a signed Byte becomes -127 and does not match the key 129.
     */
    internal fun finalOperationForService(service: Int): DiagnosticProviderOperationId? =
        physicalOperationByService[service]

    /**
     * Built last because it reads operations and physicalOperationByService. The final bindings
     * are the 17 mapped ids plus the two adapter ids, 19 distinct values. ediabasBindings is
     * empty, so the EDIABAS operations get no binding from here.
     */
    val registry = CommandPolicyRegistry(
        operations = operations,
        ediabasBindings = emptyList(),
        builtInFinalBindings =
            physicalOperationByService.values.toSet() +
                setOf(ADAPTER_READ_SUPPORT, ISOTP_READ_FLOW_CONTROL)
    )
}
