package zenvolor.vehicle

/** Stable, opaque profile identity. */
@JvmInline
value class VehicleProfileId(val value: String)
