/*
 * Runs the automatic VIN flow and stores its result in a caller-supplied holder.
 */
package zenvolor.bt

import kotlin.jvm.internal.Ref

internal suspend fun ConnectionStateRepository.ensureAutomaticVinFlowJob(
    sessionId: Long,
    flowResult: Ref.ObjectRef<String?>,
) {
    flowResult.element = runAutomaticVinFlow(sessionId)
}
