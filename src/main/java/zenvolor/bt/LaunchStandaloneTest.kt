/*
 * Runs the given suspend block inline and returns its Result unchanged.
 */
package zenvolor.bt

internal suspend fun launchStandaloneTest(
    block: suspend () -> Result<ProbeResult>,
): Result<ProbeResult> = block()
