package com.welrivex.dashobd.vin

/**
 * How one request of a batch decode was answered, classified from the response row whose VIN
 * matches it.
 */
sealed interface VinBatchRowOutcome {
    val request: VinDecodeRequest

    /** Year, make and model all present, no error code. */
    data class Success(override val request: VinDecodeRequest, val result: NhtsaVinResult) : VinBatchRowOutcome

    /** Some of year, make and model present, no error code. */
    data class Partial(override val request: VinDecodeRequest, val result: NhtsaVinResult) : VinBatchRowOutcome

    /** No response row carried this VIN. */
    data class Missing(override val request: VinDecodeRequest) : VinBatchRowOutcome

    /** More than one response row carried this VIN. */
    data class Duplicate(override val request: VinDecodeRequest, val count: Int) : VinBatchRowOutcome

    /** A row with none of year, make and model. */
    data class Blank(override val request: VinDecodeRequest, val result: NhtsaVinResult) : VinBatchRowOutcome

    /** A row with a non-blank, non-zero ErrorCode. */
    data class Error(override val request: VinDecodeRequest, val result: NhtsaVinResult) : VinBatchRowOutcome
}
