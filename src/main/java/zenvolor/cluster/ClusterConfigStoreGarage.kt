package zenvolor.cluster

import zenvolor.garage.GarageRepository
import zenvolor.garage.GarageSnapshot

/**
 * Makes the snapshot's cluster configuration the stored one for [repository]. Returns the applied
 * snapshot, or null when the snapshot carries no valid configuration; nothing is written then.
 */
fun ClusterConfigStore.applyStoredGarageSnapshot(
    repository: GarageRepository,
    snapshot: GarageSnapshot,
): GarageSnapshot? {
    if (snapshot.cluster.configJson.isBlank()) return null
    return snapshot.takeIf { save(it.cluster.configJson) is zenvolor.entitlement.CommercialActionResult.Completed }
}
