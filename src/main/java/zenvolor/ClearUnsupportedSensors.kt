/*
 * Asks the shared holder's repository to clearAll entries for deviceKey.
 */
package zenvolor

import zenvolor.db.UnsupportedSensorRepositoryHolder

suspend fun clearUnsupportedSensors(deviceKey: String) {
    UnsupportedSensorRepositoryHolder.repository.clearAll(deviceKey)
}
