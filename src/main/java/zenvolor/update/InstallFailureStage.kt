package zenvolor.update

/**
 * Stage at which an update install attempt failed.
 */
enum class InstallFailureStage {
    /**
     * DOWNLOAD_ entries fail while fetching the file; the rest fail while checking or launching
     * it.
     */
    DOWNLOAD_SIZE_MISMATCH,
    DOWNLOAD_HASH_MISMATCH,
    DOWNLOAD_NETWORK,
    DOWNLOAD_HTTP,
    DOWNLOAD_HTML_RESPONSE,
    DOWNLOAD_INTERRUPTED,
    INVALID_APK,
    PACKAGE_MISMATCH,
    VERSION_NOT_NEWER,
    MANIFEST_VERSION_MISMATCH,
    SIGNER_MISMATCH,
    INSTALLER_LAUNCH_FAILED,
}
