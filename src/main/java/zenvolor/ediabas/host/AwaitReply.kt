/*
 * Suspends until the host reply completes, then returns its result.
 */
package zenvolor.ediabas.host

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitReply(reply: CompletableDeferred<EdiabasHostResult>): EdiabasHostResult = reply.await()
