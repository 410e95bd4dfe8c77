package zenvolor.update

/** The stage at which an update check failed. */
enum class UpdateFailureStage {
    NETWORK,
    HTTP,
    MANIFEST_PARSE,
    UNSUPPORTED_SCHEMA,
    WRONG_PACKAGE,
    MANIFEST_VALIDATION,
}
