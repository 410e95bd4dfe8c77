package zenvolor.account

/**
 * Private, so these three modes are usable only within this file.
 */
private enum class AccountDialogMode {
    Login,
    Signup,
    Reset,
}
