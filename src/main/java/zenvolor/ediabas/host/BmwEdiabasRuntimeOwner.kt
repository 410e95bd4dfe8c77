/*
 * Decides whether a BMW EDIABAS runtime may run right now, and builds, caches and tears down one
 * host client with its runtime per transport generation. All inputs are lambdas read on each call,
 * so vehicle identity, data-store state and transport proofs are never cached here.
 * `runtimeOrNull` checks applicability on every call and returns the cached runtime only while the
 * generation still matches and the client is still live. Otherwise it closes the old client and
 * builds a new pair. `production` wires the lambdas to a `ConnectionStateRepository`, an
 * `EdiabasDataStore` and a shared binding resolver.
 */
package zenvolor.ediabas.host

import android.content.Context
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import zenvolor.bt.ConnectionStateRepository
import zenvolor.diagnostic.ProductionDiagnosticExecutionPolicy
import zenvolor.diagnostic.layers.BmwEdiabasRuntime
import zenvolor.ediabas.data.BmwPlatformDataStatus
import zenvolor.ediabas.data.EdiabasDataStore
import zenvolor.ediabas.data.bmwPlatformDataStatus

/**
 * Owns the BMW EDIABAS host client and runtime for the current transport generation.
 */
class BmwEdiabasRuntimeOwner(
    private val currentGeneration: () -> Long,
    private val nativeBmwTransportProven: () -> Boolean,
    private val identity: () -> VehicleIdentityState?,
    private val dataStore: EdiabasDataStore,
    private val hostFactory: (EdiabasHostSessionDescriptor) -> EdiabasHostClient,
    private val elmBmwTransportProven: () -> Boolean = { false },
    private val exactE70Identity: () -> Boolean = { false },
    private val bmwPlatformOrNull: () -> String? = {
        identity()?.platformField?.value?.trim()?.takeIf(String::isNotEmpty)
    },
    private val runtimeFactory: (
        EdiabasHostClient,
        () -> String,
        suspend (EdiabasHostClient) -> EdiabasHostCorpusAccess,
        () -> String?,
    ) -> BmwEdiabasRuntime = { host, directory, corpus, fingerprint ->
        BmwEdiabasLiveRuntime(host, directory, corpus, fingerprint, approvedReadOnlyJob = { null })
    },
    private val hostCorpusFactory: (
        EdiabasHostClient,
    ) -> suspend (EdiabasHostClient) -> EdiabasHostCorpusAccess = { _ ->
        {
            // The default ignores its client argument. Each call of the returned suspend function
            // reads the manifest again. With no manifest, both the Ecu directory and the
            // fingerprint are empty strings.
            EdiabasHostCorpusAccess.Ready(
                hostEcuDirectory = dataStore.manifest()?.root?.resolve("Ecu")?.absolutePath.orEmpty(),
                corpusFingerprint = dataStore.manifest()?.contentFingerprint.orEmpty(),
            )
        }
    },
) : AutoCloseable {

    // Client and runtime are stored and replaced together, tagged with the generation that was
    // current when they were built.
    private data class Owned(
        val generation: Long,
        val client: EdiabasHostClient,
        val runtime: BmwEdiabasRuntime,
    )

    // The only mutable state. It is set just after a successful build and cleared by `close` or by
    // replacing a stale pair.
    private var owned: Owned? = null

    // All four conditions must hold. `&&` short-circuits, so the later lambdas are not called once
    // one check fails. A make of " bmw " passes after trim and case-insensitive compare. Unlike
    // `applicabilityNow`, the platform check here is the `exactE70Identity` lambda, whose default
    // returns false.
    fun isApplicableNow(): Boolean =
        identity()?.makeField?.value?.trim().equals("BMW", ignoreCase = true) &&
            exactE70Identity() &&
            bmwPlatformDataStatus(
                validation = dataStore.health(),
                manifest = dataStore.manifest(),
                platformId = "E70",
            ) == BmwPlatformDataStatus.READY &&
            (nativeBmwTransportProven() || elmBmwTransportProven())

    // Returns the first failing reason, in this order: make, platform present, platform E70, data
    // ready, transport.
    fun applicabilityNow(): BmwEdiabasApplicability {
        // A null make gives a null receiver, which compares unequal to "BMW", so a missing make
        // lands here.
        if (!identity()?.makeField?.value?.trim().equals("BMW", ignoreCase = true)) {
            return BmwEdiabasApplicability.IdentityIncomplete("Vehicle make is not confirmed as BMW.")
        }
        val platform = bmwPlatformOrNull() ?: return BmwEdiabasApplicability.IdentityIncomplete(
            "BMW platform/chassis is not confirmed.",
        )
        // "e70" is accepted. "E90" yields `PlatformUnsupported("E90")`.
        if (!platform.equals("E70", ignoreCase = true)) {
            return BmwEdiabasApplicability.PlatformUnsupported(platform)
        }
        val data = bmwPlatformDataStatus(
            validation = dataStore.health(),
            manifest = dataStore.manifest(),
            platformId = "E70",
        )
        if (data != BmwPlatformDataStatus.READY) {
            return BmwEdiabasApplicability.DiagnosticDataUnavailable
        }
        // Either transport is enough. Only both being unproven fails.
        if (!nativeBmwTransportProven() && !elmBmwTransportProven()) {
            return BmwEdiabasApplicability.TransportUnavailable
        }
        return BmwEdiabasApplicability.Applicable
    }

    // Returns null and releases any owned client whenever the vehicle stops qualifying, so a
    // runtime never outlives applicability.
    fun runtimeOrNull(): BmwEdiabasRuntime? {
        if (!isApplicableNow()) {
            close()
            return null
        }
        val generation = currentGeneration()
        // Example: the cached pair is from generation 6 and the current generation is 7. The reuse
        // test fails, the old client is closed, and a new pair is built for 7.
        owned?.let { current ->
            if (
                current.generation == generation &&
                current.client.state !in setOf(
                    EdiabasHostClientState.DEAD,
                    EdiabasHostClientState.DISCONNECTED,
                )
            ) {
                return current.runtime
            }
            // The old client is closed and `owned` cleared before building, so a failed build
            // below leaves nothing stale behind.
            current.client.close()
            owned = null
        }

        // The session id embeds the generation, so generation 7 gives "zenvolor-bmw-7". With no
        // manifest, the data directory is the empty string.
        val descriptor = EdiabasHostSessionDescriptor(
            sessionId = "zenvolor-bmw-$generation",
            generation = generation,
            vendor = EdiabasVendor.BMW,
            provenTransport = EdiabasProvenTransport.BMW_DCAN,
            ecuDataDirectory = dataStore.manifest()?.root?.absolutePath.orEmpty(),
        )
        val client = hostFactory(descriptor)
        // The client is bound before the runtime is built around it, and ownership is recorded
        // only after both calls return. If either throws, owned stays null and the client is closed.
        val runtime = try {
            client.bind()
            runtimeFactory(
                client,
                { dataStore.manifest()?.root?.resolve("Ecu")?.absolutePath.orEmpty() },
                hostCorpusFactory(client),
                { dataStore.manifest()?.hostAuthorityFingerprint },
            )
        } catch (t: Throwable) {
            client.close()
            throw t
        }
        // Ownership is recorded only after bind and runtime construction have both succeeded.
        owned = Owned(generation, client, runtime)
        return runtime
    }

    // Only the client is closed here. The runtime is simply dropped. A second call does nothing
    // because `owned` is already null.
    override fun close() {
        owned?.client?.close()
        owned = null
    }

    companion object {
        fun production(
            context: Context,
            repository: ConnectionStateRepository,
            identity: () -> VehicleIdentityState?,
            dataStore: EdiabasDataStore,
        ): BmwEdiabasRuntimeOwner {
            // One resolver supplies both the host command policy and the runtime's approved job,
            // live and DTC bindings.
            val productionBindings = BmwEdiabasBindingResolver(dataStore)
            // The generation and transport lambdas query the repository on every call.
            // `hostCorpusFactory` makes a new `EdiabasHostDataMirror` each time a runtime is
            // built, and its suspend function installs through whichever client it is given.
            return BmwEdiabasRuntimeOwner(
                currentGeneration = { repository.currentTransportGeneration },
                nativeBmwTransportProven = { repository.hasCurrentNativeBmwTransport() },
                identity = identity,
                dataStore = dataStore,
                hostFactory = { descriptor ->
                    val exchange = if (repository.hasCurrentNativeBmwTransport()) {
                        // The transport is chosen once, when the client is built. Native is
                        // preferred whenever it is proven, even if ELM is also proven.
                        NativeBmwTelegramExchange(repository, descriptor)
                    } else {
                        // Reached when no native transport is current. Applicability has already
                        // required ELM D-CAN in that case, though this branch itself does not
                        // check it.
                        ElmBmwTelegramExchange(repository, descriptor)
                    }
                    EdiabasHostClient(
                        binding = InternalEdiabasHostBinding(
                            context = context.applicationContext,
                            telegramExchange = exchange,
                            commandPolicy = productionBindings.commandPolicy(
                                ProductionDiagnosticExecutionPolicy.currentPolicy(),
                            ),
                        ),
                        currentGeneration = repository::currentTransportGeneration,
                    )
                },
                elmBmwTransportProven = { repository.hasCurrentElmBmwDcanTransport() },
                exactE70Identity = {
                    identity()?.platformField?.value?.trim()
                        .equals("E70", ignoreCase = true)
                },
                bmwPlatformOrNull = {
                    identity()?.platformField?.value?.trim()?.takeIf(String::isNotEmpty)
                },
                runtimeFactory = { host, directory, corpus, fingerprint ->
                    BmwEdiabasLiveRuntime(
                        host = host,
                        ecuDataDirectory = directory,
                        ensureHostCorpus = corpus,
                        currentCorpusFingerprint = fingerprint,
                        approvedReadOnlyJob = productionBindings::approvedReadOnlyJob,
                        approvedLiveBinding = productionBindings::approvedLiveBinding,
                        approvedDtcBinding = productionBindings::approvedDtcBinding,
                    )
                },
                hostCorpusFactory = { _ ->
                    val mirror = EdiabasHostDataMirror(context.applicationContext, dataStore)
                    val access: suspend (EdiabasHostClient) -> EdiabasHostCorpusAccess =
                        { installedClient -> mirror.ensureInstalled(installedClient) }
                    access
                },
            )
        }
    }
}
