/*
 * Passes a requested form id to the connection repository's on-demand transaction and returns its
 * nullable result.
 */
package zenvolor

import zenvolor.bt.ConnectionRepositoryHolder

internal suspend fun requestTransactOnDemand(requestedFormId: String): String? =
    ConnectionRepositoryHolder.repository.transactOnDemand(requestedFormId)
