package com.welrivex.dashobd.regulated

/**
 * The regulated (emissions) diagnostic paths a vehicle may answer on: legacy SAE J1979 OBD,
 * OBD on UDS (SAE J1979-2), ZEV on UDS over CAN (SAE J1979-3) and DoIP.
 */
enum class RegulatedDiagnosticPath { LEGACY_OBD, OBD_ON_UDS, ZEV_ON_UDS_CAN, DOIP }
