package zenvolor.bt

import zenvolor.obd.ObdTransport

/** Invia 0100 per verificare che il veicolo risponda. */
internal suspend fun ObdTransport.probeVehicleAwake(): String = transact("0100", 3000L)
