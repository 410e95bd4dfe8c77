package zenvolor.profile

/**
 * Holds the active [AppProfile]. A restoration captured by [captureRestoration] puts back the
 * profile that was active when it was captured.
 */
class ProfileRepository(initial: AppProfile = AppProfile.default) {
    @Volatile
    private var activeProfile: AppProfile = initial

    fun getActiveProfile(): AppProfile = activeProfile

    fun captureRestoration(): () -> Unit {
        val captured = activeProfile
        return { activeProfile = captured }
    }
}
