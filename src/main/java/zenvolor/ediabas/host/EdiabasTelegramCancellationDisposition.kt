/*
 * Result of a cancel; the endpoint returns PRE_DISPATCH when its exchange cannot cancel.
 */
package zenvolor.ediabas.host

enum class EdiabasTelegramCancellationDisposition {
    PRE_DISPATCH,
    POST_DISPATCH_CLOSED
}
