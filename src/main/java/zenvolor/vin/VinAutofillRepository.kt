/*
 * Decodes VINs into vehicle profile patches, with a decode client behind a DAO-backed cache and
 * concurrent fetches for one key merged into a single fetch. lookup picks the enrichment client
 * when one is set and the primary client otherwise, and both paths go through lookupCached.
 * lookupCached checks the cache, then connectivity, then either joins a fetch already in flight or
 * starts one. fetchAndCache decodes through decodeDirect, stores successes as serialized patches
 * and stores failures other than cancellation as cache codes. readCache turns entries back into
 * outcomes and marks successes older than SUCCESS_TTL_MS as stale.
 */
package zenvolor.vin

import com.welrivex.dashobd.vehicle.ModelYearResolution
import com.welrivex.dashobd.vehicle.VinDecoder
import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vin.BlankNhtsaResultException
import com.welrivex.dashobd.vin.EmptyNhtsaResultException
import com.welrivex.dashobd.vin.InvalidVinException
import com.welrivex.dashobd.vin.InvalidVpicJsonException
import com.welrivex.dashobd.vin.NhtsaVinMapper
import com.welrivex.dashobd.vin.VehicleProfileMerger
import com.welrivex.dashobd.vin.VehicleProfilePatch
import com.welrivex.dashobd.vin.VinDecodeClient
import com.welrivex.dashobd.vin.VinLookupFailure
import com.welrivex.dashobd.vin.VinLookupOutcome
import com.welrivex.dashobd.vin.VpicHtmlResponseException
import com.welrivex.dashobd.vin.VpicHttpException
import zenvolor.vehicle.VinLookupCacheDao
import zenvolor.vehicle.VinLookupCacheEntry
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * isOnline is checked only on paths that need the network, and nowMs supplies both fetch
 * timestamps and every TTL comparison, so an injected clock controls cache ageing.
 */
class VinAutofillRepository(
    private val cacheDao: VinLookupCacheDao,
    private val client: VinDecodeClient,
    private val isOnline: () -> Boolean,
    private val lookupRequiresNetwork: Boolean = true,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val fieldSource: FieldSource = FieldSource.NhtsaVpic,
    private val enrichmentClient: VinDecodeClient? = null
) {
    private val inFlightMutex = Mutex()
    /**
     * Holds one deferred per cache key while its fetch runs, guarded by inFlightMutex; the caller
     * that registered the deferred removes it in lookupCached's finally block.
     */
    private val inFlight =
        mutableMapOf<String, CompletableDeferred<VinLookupOutcome>>()

    /**
     * When enrichmentClient is non-null it always wins, forcing the NhtsaVpic source and a network
     * requirement whatever fieldSource and lookupRequiresNetwork say; for example, " 1abc " is
     * looked up as "1ABC".
     */
    suspend fun lookup(
        vin: String,
        modelYear: Int?,
        bypassCache: Boolean = false
    ): VinLookupOutcome {
        val normalizedVin = vin.trim().uppercase()
        enrichmentClient?.let { enrichment ->
            return lookupCached(
                normalizedVin,
                modelYear,
                bypassCache,
                decodeClient = enrichment,
                source = FieldSource.NhtsaVpic,
                requiresNetwork = true
            )
        }
        return lookupCached(
            normalizedVin,
            modelYear,
            bypassCache,
            decodeClient = client,
            source = fieldSource,
            requiresNetwork = lookupRequiresNetwork
        )
    }

    /**
     * Emits one outcome without an enrichment client; otherwise it emits the offline decode first,
     * then possibly a merged online result, then possibly a refreshed one.
     */
    fun lookupUpdates(
        vin: String,
        modelYear: Int?,
        bypassCache: Boolean = false
    ): Flow<VinLookupOutcome> = flow {
        val normalizedVin = vin.trim().uppercase()
        val enrichment = enrichmentClient
        if (enrichment == null) {
            emit(lookup(normalizedVin, modelYear, bypassCache))
            return@flow
        }
        // This decode skips both the cache and in-flight sharing, so the primary client is called
        // on every collection.
        val offlineOutcome = decodeDirect(
            normalizedVin,
            modelYear,
            decodeClient = client,
            source = fieldSource
        )
        emit(offlineOutcome)
        // Only VINs starting with 1, 4 or 5 are enriched online.
        if (normalizedVin.firstOrNull() !in setOf('1', '4', '5') || !isOnline()) {
            return@flow
        }
        val onlineOutcome = lookupCached(
            normalizedVin,
            modelYear,
            bypassCache,
            decodeClient = enrichment,
            source = FieldSource.NhtsaVpic,
            requiresNetwork = true
        )
        // The offline patch and the online patch are arbitrated together, and the fromCache flag
        // of the online result is carried over.
        if (onlineOutcome is VinLookupOutcome.Decoded) {
            val merged = if (offlineOutcome is VinLookupOutcome.Decoded) {
                VehicleProfileMerger.arbitrate(offlineOutcome.patch, onlineOutcome.patch, true)
            } else onlineOutcome.patch
            emit(VinLookupOutcome.Decoded(merged, fromCache = onlineOutcome.fromCache))
            // A cached online result with any stale field triggers a forced refetch; if that
            // refetch fails, nothing more is emitted and the stale merged result stays the last
            // emission.
            if (
                onlineOutcome.fromCache &&
                onlineOutcome.patch.fieldProvenance.values.any { it.stale }
            ) {
                val fresh = lookupCached(
                    normalizedVin,
                    modelYear,
                    bypassCache = true,
                    decodeClient = enrichment,
                    source = FieldSource.NhtsaVpic,
                    requiresNetwork = true
                )
                if (fresh is VinLookupOutcome.Decoded) {
                    val refreshed = if (offlineOutcome is VinLookupOutcome.Decoded) {
                        VehicleProfileMerger.arbitrate(
                            offlineOutcome.patch,
                            fresh.patch,
                            true
                        )
                    } else {
                        fresh.patch
                    }
                    emit(VinLookupOutcome.Decoded(refreshed, fromCache = false))
                }
            }
        } else if (offlineOutcome !is VinLookupOutcome.Decoded) {
            emit(onlineOutcome)
        }
    }

    private suspend fun lookupCached(
        vin: String,
        modelYear: Int?,
        bypassCache: Boolean,
        decodeClient: VinDecodeClient,
        source: FieldSource,
        requiresNetwork: Boolean
    ): VinLookupOutcome {
        val sourceVersion = if (source == FieldSource.NhtsaVpic) {
            "official-vpic:v1"
        } else {
            "corgi-offline:v1"
        }
        // The source prefix keeps the two sources' entries apart; for example, "1ABC" with year
        // 2020 gives "official-vpic:v1:1ABC:2020", and a null year gives "official-vpic:v1:1ABC:".
        val key = "$sourceVersion:$vin:${modelYear ?: ""}"
        if (!bypassCache) {
            readCache(key, vin, source)?.let { return it }
        }
        // Cache hits are served even offline, while Offline returns before any in-flight entry is
        // registered and is never cached.
        if (requiresNetwork && !isOnline()) return VinLookupOutcome.Offline

        // Concurrent lookups for the same key share a single fetch.
        val created = CompletableDeferred<VinLookupOutcome>()
        // created is stored only when no deferred exists for the key, and the caller whose
        // deferred is stored owns the fetch and must complete it.
        val existing = inFlightMutex.withLock {
            inFlight[key] ?: created.also { inFlight[key] = it }
        }
        // Waiters get exactly the owner's outcome, including Failed(Cancelled) when the owner was
        // cancelled.
        if (existing !== created) return existing.await()

        return try {
            val outcome = try {
                if (bypassCache) fetchAndCache(
                    key,
                    vin,
                    modelYear,
                    decodeClient,
                    source
                ) else {
                    // The cache is read again because another owner may have finished and saved
                    // between the first read and taking ownership here.
                    readCache(key, vin, source)
                        ?: fetchAndCache(key, vin, modelYear, decodeClient, source)
                }
            } catch (e: CancellationException) {
                // Waiters are completed before rethrowing so they do not wait on a deferred that
                // would never complete.
                created.complete(VinLookupOutcome.Failed(VinLookupFailure.Cancelled))
                throw e
            } catch (e: Throwable) {
                // A throwable that escapes fetchAndCache becomes Transport for this caller and its
                // waiters, and nothing is saved for it.
                VinLookupOutcome.Failed(VinLookupFailure.Transport)
            }
            created.complete(outcome)
            outcome
        } finally {
            // NonCancellable lets the cleanup take the mutex even during cancellation, and the
            // identity check leaves a newer owner's entry in place.
            withContext(NonCancellable) {
                inFlightMutex.withLock {
                    if (inFlight[key] === created) inFlight.remove(key)
                }
            }
        }
    }

    private suspend fun readCache(
        key: String,
        vin: String,
        source: FieldSource
    ): VinLookupOutcome? {
        val cached = cacheDao.get(key) ?: return null
        val payload = cached.resultJson
        // Failure entries keep their cache code in resultJson, and a success entry without a
        // payload is treated as a miss.
        if (!cached.success || payload == null) {
            // With a one-hour failure TTL, a failure saved 30 minutes ago returns Failed again,
            // while one saved two hours ago returns null and lets the caller refetch.
            if (!cached.success && nowMs() - cached.fetchedAt < FAILURE_TTL_MS) {
                return VinLookupOutcome.Failed(
                    VinLookupFailure.fromCacheCode(cached.resultJson)
                )
            }
            return null
        }
        // An undecodable payload is deleted so the next lookup refetches instead of failing on the
        // same entry.
        val patch = runCatching {
            cacheJson.decodeFromString(VehicleProfilePatch.serializer(), payload)
        }.getOrNull() ?: run {
            cacheDao.delete(key)
            return null
        }
        // A success older than 24 hours is still returned, but its fields are marked stale; the
        // model year is checked against the VIN again on every read.
        return VinLookupOutcome.Decoded(
            withVinConsistentModelYear(patch, vin).withCacheFreshness(
                fetchedAt = cached.fetchedAt,
                stale = nowMs() - cached.fetchedAt > SUCCESS_TTL_MS,
                fallbackSource = source
            ),
            fromCache = true
        )
    }

    private suspend fun fetchAndCache(
        key: String,
        vin: String,
        modelYear: Int?,
        decodeClient: VinDecodeClient,
        source: FieldSource
    ): VinLookupOutcome {
        // One timestamp is used for the patch provenance and the cache entry, so freshness checks
        // match what the patch reports.
        val fetchedAt = nowMs()
        val outcome = decodeDirect(vin, modelYear, decodeClient, source, fetchedAt)
        when (outcome) {
            is VinLookupOutcome.Decoded -> cacheDao.save(
                VinLookupCacheEntry(
                    key,
                    cacheJson.encodeToString(
                        VehicleProfilePatch.serializer(),
                        outcome.patch
                    ),
                    true,
                    fetchedAt
                )
            )

            is VinLookupOutcome.Failed -> {
                // Cancellation is not saved, so a later lookup retries instead of replaying it for
                // an hour.
                if (outcome.failure != VinLookupFailure.Cancelled) {
                    cacheDao.save(
                        VinLookupCacheEntry(
                            key,
                            outcome.failure.cacheCode,
                            false,
                            fetchedAt
                        )
                    )
                }
            }

            // Offline is never saved.
            VinLookupOutcome.Offline -> Unit
        }
        return outcome
    }

    private suspend fun decodeDirect(
        vin: String,
        modelYear: Int?,
        decodeClient: VinDecodeClient,
        source: FieldSource,
        fetchedAt: Long = nowMs()
    ): VinLookupOutcome {
        // decode returns a Result, and its failure side is mapped through classifyFailure instead
        // of being thrown.
        return decodeClient.decode(vin, modelYear).fold(
            onSuccess = { result ->
                val patch = withVinConsistentModelYear(
                    NhtsaVinMapper.toPatch(result, source, fetchedAt, false),
                    vin
                )
                VinLookupOutcome.Decoded(patch, false)
            },
            onFailure = { VinLookupOutcome.Failed(classifyFailure(it)) }
        )
    }

    /**
     * For example, status 429 gives RateLimited, 503 gives Server(503), and 404 falls through to
     * Transport.
     */
    private fun classifyFailure(failure: Throwable): VinLookupFailure = when (failure) {
        is CancellationException -> VinLookupFailure.Cancelled
        is VpicHttpException -> when {
            failure.statusCode == 429 -> VinLookupFailure.RateLimited
            failure.statusCode >= 500 -> VinLookupFailure.Server(failure.statusCode)
            else -> VinLookupFailure.Transport
        }

        is VpicHtmlResponseException -> VinLookupFailure.HtmlResponse
        is InvalidVpicJsonException -> VinLookupFailure.InvalidJson
        is EmptyNhtsaResultException -> VinLookupFailure.EmptyResult
        is BlankNhtsaResultException -> VinLookupFailure.BlankResult
        is InvalidVinException -> VinLookupFailure.InvalidVin
        else -> VinLookupFailure.Transport
    }

    /**
     * The VIN's tenth character (index 9) is resolved with the decoded year as authoritative; a
     * VIN shorter than ten characters yields no resolution, so the year is cleared.
     */
    private fun withVinConsistentModelYear(
        patch: VehicleProfilePatch,
        vin: String
    ): VehicleProfilePatch {
        val year = patch.year ?: return patch
        val yearCode = vin.getOrNull(9)
        val resolution = yearCode?.let {
            VinDecoder.resolveModelYear(it, authoritativeDecoderYear = year)
        }
        // Not confirmed by the VIN's year code: clear the leading field and drop the year provenance.
        return if (resolution is ModelYearResolution.Resolved) patch else {
            patch.copy(null, fieldProvenance = patch.fieldProvenance - "year")
        }
    }

    companion object {
        /**
         * 86,400,000 ms, one day.
         */
        const val SUCCESS_TTL_MS = 24L * 60L * 60L * 1000L
        /**
         * 3,600,000 ms, one hour.
         */
        const val FAILURE_TTL_MS = 60L * 60L * 1000L
        /**
         * ignoreUnknownKeys lets stored payloads that carry fields missing from
         * VehicleProfilePatch still decode instead of being deleted as corrupt.
         */
        private val cacheJson = Json { ignoreUnknownKeys = true }
    }
}
