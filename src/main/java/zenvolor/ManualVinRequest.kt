/*
 * Asks the shared connection repository for a manual VIN resolution and returns its nullable
 * answer.
 */
package zenvolor

import zenvolor.bt.ConnectionRepositoryHolder

internal suspend fun requestManualVin(): String? =
    ConnectionRepositoryHolder.repository.requestManualVinResolution()
