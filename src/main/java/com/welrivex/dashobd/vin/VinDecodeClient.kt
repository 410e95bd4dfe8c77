package com.welrivex.dashobd.vin

/** Decodes one VIN, optionally with a model-year hint, into vPIC-shaped fields. */
interface VinDecodeClient {
    suspend fun decode(vin: String, modelYear: Int?): Result<NhtsaVinResult>
}
