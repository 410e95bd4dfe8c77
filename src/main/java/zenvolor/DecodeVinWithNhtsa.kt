/*
 * Decodes a VIN with the offline decoder, using the model year VinDecoder resolves locally as a
 * hint.
 */
package zenvolor

import android.content.Context
import com.welrivex.dashobd.vehicle.VinDecoder
import com.welrivex.dashobd.vehicle.resolvedYearOrNull
import com.welrivex.dashobd.vin.NhtsaVinResult
import zenvolor.vin.CorgiOfflineVinDecoder

suspend fun Context.decodeVinWithNhtsa(vin: String): NhtsaVinResult? {
    // The year hint is null when VinDecoder can't decode or resolve a year, and getOrNull turns a
    // failed result into null.
    return CorgiOfflineVinDecoder(this).decode(
        vin,
        VinDecoder.decode(vin)?.modelYearResolution?.resolvedYearOrNull()
    ).getOrNull()
}
