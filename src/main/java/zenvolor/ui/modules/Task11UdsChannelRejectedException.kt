package zenvolor.ui.modules

/**
 * The message is the failure's enum name, so renaming a constant changes the reported text.
 */
internal class Task11UdsChannelRejectedException(
    val failure: Task11UdsChannelFailure
) : IllegalStateException(failure.name)
