package zenvolor.ui.modules

// The timeout value is not applied; the check runs directly.
internal suspend fun moduleTimedCheck(timeoutMs: Long, check: suspend () -> Boolean): Boolean =
    check()
