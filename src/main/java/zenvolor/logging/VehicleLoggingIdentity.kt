/*
 * Pairs a VIN kept only locally with an exportable profile id.
 */
package zenvolor.logging

data class VehicleLoggingIdentity(val localVin: String?, val exportableVehicleProfileId: String)
