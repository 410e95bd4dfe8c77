/*
 * The availability states a service function can have, from available through blocked to
 * experimental.
 */
package zenvolor.ui.servicefunctions

enum class ServiceFunctionStatus {
    AVAILABLE,
    AVAILABLE_WITH_WARNING,
    UNSUPPORTED_VEHICLE,
    UNSPECIFIED,
    BLOCKED,
    ADAPTER_NOT_CAPABLE,
    VEHICLE_PROFILE_REQUIRED,
    EXPERIMENTAL
}
