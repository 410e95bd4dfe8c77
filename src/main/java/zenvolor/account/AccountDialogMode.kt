package zenvolor.account

/**
 * The three signed-out forms of AccountDialog.
 */
internal enum class AccountDialogMode {
    Login,
    Signup,
    Reset,
}
