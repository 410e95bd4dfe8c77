/*
 * Restores an unsupported-sensor record for key and cmd through the shared repository.
 */
package zenvolor

import zenvolor.db.UnsupportedSensorRepositoryHolder

internal suspend fun restoreUnsupportedSensor(key: String, cmd: String) {
    UnsupportedSensorRepositoryHolder.repository.restore(key, cmd)
}
