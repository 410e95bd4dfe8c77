package zenvolor.update

/** Result of attempting to launch the system installer. */
sealed class InstallLaunchResult {
    /** System installer was opened successfully. */
    object Launched : InstallLaunchResult()

    /** Installing from unknown sources has to be allowed first. */
    object UnknownSourcesPermissionRequired : InstallLaunchResult()

    /** The installer could not be opened. */
    data class LaunchFailed(val message: String) : InstallLaunchResult()
}
