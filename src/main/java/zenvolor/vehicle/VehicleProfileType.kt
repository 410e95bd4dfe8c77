package zenvolor.vehicle

/**
 * Stored by name in VehicleProfileEntity.type, so renaming a constant orphans existing rows.
 */
internal enum class VehicleProfileType {
    SAVED,
    TEMPORARY,
}
