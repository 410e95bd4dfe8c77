package zenvolor.profile

/**
 * The app-side profile: the vehicle the app is set up for. [default] starts from the blank
 * [VehicleProfile.default].
 */
data class AppProfile(
    val vehicleProfile: VehicleProfile = VehicleProfile.default,
) {
    companion object {
        val default = AppProfile()
    }
}
