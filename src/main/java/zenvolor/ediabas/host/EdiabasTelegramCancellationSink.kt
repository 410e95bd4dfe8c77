/*
 * Optional capability an exchange implements so the callback endpoint can cancel requests.
 */
package zenvolor.ediabas.host

interface EdiabasTelegramCancellationSink {
    fun cancel(
        request: EdiabasTelegramCallbackRequest
    ): EdiabasTelegramCancellationDisposition
}
