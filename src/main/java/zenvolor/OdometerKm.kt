/*
 * Sends a command through the shared connection repository and returns its reply.
 */
package zenvolor

import zenvolor.bt.ConnectionRepositoryHolder

private suspend fun odometerKm(command: String): String =
    ConnectionRepositoryHolder.repository.transactOnDemand(command)
