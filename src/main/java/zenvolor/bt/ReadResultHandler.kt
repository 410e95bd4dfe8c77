/*
 * Suspending callable that takes one Mode 01 batch read result with its sequence and epoch.
 */
package zenvolor.bt

import zenvolor.obd.Mode01BatchReader

internal class ReadResultHandler {
    suspend operator fun invoke(
        seq: Long,
        epoch: Long,
        result: Mode01BatchReader.ReadResult
    ) = Unit
}
