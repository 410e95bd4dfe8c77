/*
 * Finds and connects to ELM327 adapters that are reached by TCP over Wi-Fi. Discovery joins the
 * saved custom endpoints with generated ones: gateway hosts of the active network plus the
 * profile's known defaults. It probes all of them in parallel with short socket connects and turns
 * each one into a candidate with a confidence level. Connecting parses the candidate identifier as
 * host:port and opens the socket through WifiNetworkSocketFactory inside
 * TcpSocketObdTransport.connect. It wraps the result in a network-bound transport when a specific
 * network was chosen. Custom endpoints live in shared preferences as a newline-joined list, capped
 * at eight on save, plus a single most-recent key.
 */
package zenvolor.bt

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import zenvolor.obd.TcpSocketObdTransport
import zenvolor.obd.ObdTransport
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * [AdapterTransport] for ELM327 adapters exposed over a Wi-Fi access point (i.e.
 * a TCP socket given as `host:port`, which users can override in settings).
 *
 * Discovery surfaces two kinds of candidate:
 *
 * 1. user-saved custom endpoints → always surfaced; HIGH confidence when
 *    reachable, MEDIUM otherwise;
 * 2. generated endpoints (gateway hosts of the currently-active network and the
 *    profile's known defaults) → surfaced as MEDIUM, and only when reachable.
 *
 * The connect path asks [WifiNetworkSocketFactory] for the socket first and, when
 * it picked a specific network, binds the transport to that network.
 */
object WifiTcpTransport : AdapterTransport {

    override val id: String = "wifi-tcp"
    override val displayName: String = "WiFi"

    private val defaultEndpoints: List<String> = AdapterProfiles.genericElm327.knownWifiEndpoints
    private const val prefsName = "zenvolor_wifi_tcp"
    private const val customEndpointKey = "custom_endpoint"
    private const val customEndpointsKey = "custom_endpoints"
    /**
     * Serves as the socket connect timeout in isReachable, and with 200 ms added, as the wait for
     * each future in probeReachableEndpoints.
     */
    private const val probeTimeoutMillis = 400
    /**
     * Both seams are mutable state on the singleton, so a replacement affects every caller until
     * resetEndpointReachabilityProbeForTest restores the defaults.
     */
    internal var endpointReachabilityProbe: (String) -> Boolean = ::isReachable
    internal var endpointProbeSocketFactory: () -> Socket = { Socket() }

    internal fun resetEndpointReachabilityProbeForTest() {
        endpointReachabilityProbe = ::isReachable
        endpointProbeSocketFactory = { Socket() }
    }

    fun candidateEndpoints(context: Context): List<String> = buildWifiEndpointCandidates(
        saved = loadCustomEndpoints(context),
        cloneDefaults = defaultEndpoints,
        gatewayHosts = gatewayHosts(context),
    )

    override fun discoverAdapters(context: Context): List<AdapterCandidate> {
        val customEndpoints = loadCustomEndpoints(context)
        // Removing saved endpoints keeps each endpoint in exactly one group, so a saved endpoint
        // never also shows up as auto-discovered.
        val generatedEndpoints = candidateEndpoints(context).filterNot(customEndpoints::contains)

        val endpoints = customEndpoints + generatedEndpoints
        if (endpoints.isEmpty()) return emptyList()

        // One probe pass covers both groups. The result sets the confidence of custom candidates
        // and decides which generated candidates are kept.
        val reachable = probeReachableEndpoints(endpoints)

        val profile = AdapterProfiles.genericElm327
        val customCandidates = customEndpoints.map { endpoint ->
            wifiCandidate(
                endpoint = endpoint,
                isCustom = true,
                reachable = endpoint in reachable,
                profile = profile,
            )
        }
        // Auto-discovered endpoints (gateway host or known default) are only
        // surfaced when a probe reached them.
        val autoCandidates = generatedEndpoints.filter { it in reachable }.map { endpoint ->
            wifiCandidate(
                endpoint = endpoint,
                isCustom = false,
                reachable = true,
                profile = profile,
            )
        }
        // Custom candidates come first, in stored order, followed by reachable generated ones in
        // candidateEndpoints order.
        return customCandidates + autoCandidates
    }

    private fun wifiCandidate(
        endpoint: String,
        isCustom: Boolean,
        reachable: Boolean,
        profile: AdapterProfile,
    ): AdapterCandidate = AdapterCandidate(
        transportId = id,
        identifier = endpoint,
        displayName = if (isCustom) "ELM327 WiFi (Custom)" else "ELM327 WiFi",
        subtitle = if (reachable) endpoint else "$endpoint / join the adapter Wi-Fi, then Test",
        profileId = profile.id,
        confidence = if (isCustom && reachable) {
            // A saved and reachable endpoint gets HIGH. A saved but unreachable one gets MEDIUM
            // with the join-then-Test subtitle. A generated endpoint only gets here when
            // reachable, so it is always MEDIUM.
            AdapterConfidence.HIGH
        } else {
            AdapterConfidence.MEDIUM
        },
        capabilities = setOf(AdapterCapability.WIFI_TCP),
    )

    private fun probeReachableEndpoints(endpoints: List<String>): Set<String> {
        if (endpoints.isEmpty()) return emptySet()

        // The pool size is capped at eight threads. With 3 endpoints there are 3 threads; with 12
        // there are 8, and the other 4 tasks wait in the queue.
        val executor = Executors.newFixedThreadPool(minOf(endpoints.size, 8))
        return try {
            // Each future is awaited for up to 600 ms (400 + 200), one after another. A timeout,
            // an exception or a false result all count as unreachable through getOrDefault(false).
            endpoints
                .map { endpoint -> endpoint to executor.submit(Callable { endpointReachabilityProbe(endpoint) }) }
                .filter { (_, future) ->
                    runCatching { future.get((probeTimeoutMillis + 200).toLong(), TimeUnit.MILLISECONDS) }
                        .getOrDefault(false)
                }
                .map { (endpoint, _) -> endpoint }
                .toSet()
        } finally {
            // shutdownNow interrupts any probe still running after its wait has expired, so no
            // pool thread outlives the call.
            executor.shutdownNow()
        }
    }

    private fun isReachable(endpoint: String): Boolean {
        // A malformed endpoint counts as unreachable instead of throwing.
        val (host, port) = runCatching { parseEndpoint(endpoint) }.getOrNull() ?: return false
        return runCatching {
            // use closes the probe socket whether connect succeeds or fails. Any failure, such as
            // a refused connection or a timeout, turns into false.
            endpointProbeSocketFactory().use { socket ->
                socket.connect(InetSocketAddress(host, port), probeTimeoutMillis)
            }
        }.isSuccess
    }

    private fun gatewayHosts(context: Context): List<String> {
        val connectivityManager =
            context.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        val network = connectivityManager.activeNetwork ?: return emptyList()
        val linkProperties = connectivityManager.getLinkProperties(network) ?: return emptyList()
        // Each route that has a gateway adds its host address; routes without a gateway are
        // skipped.
        val routeGateways = linkProperties.routes.mapNotNull { route ->
            route.gateway?.hostAddress
        }
        // dhcpServerAddress exists only from API 30 (R) onward, so older versions pass null.
        val dhcpServer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            linkProperties.dhcpServerAddress?.hostAddress
        } else {
            null
        }
        return deriveGatewayHosts(routeGateways, dhcpServer)
    }

    /**
     * Runs a full discovery, network probes included. An unreachable generated endpoint therefore
     * fails to resolve, while an unreachable saved endpoint still resolves.
     */
    override fun resolve(context: Context, identifier: String): AdapterCandidate? =
        discoverAdapters(context).firstOrNull { it.identifier == identifier }

    override suspend fun connect(context: Context, candidate: AdapterCandidate): ObdTransport {
        val endpoint = try {
            parseEndpoint(candidate.identifier)
        } catch (error: IllegalArgumentException) {
            // A malformed identifier is reported at the SOCKET stage with CHECK_WIFI, and the
            // parse error is kept as the cause.
            throw AdapterConnectionException(
                ProbeResult.failure(
                    ProbeStage.SOCKET,
                    "WiFi endpoint is invalid. Use host:port, then try again.",
                    error.message,
                    recommendedAction = ProbeRecommendedAction.CHECK_WIFI,
                ),
                error,
            )
        }

        val (host, port) = endpoint

        try {
            // The socketFactory lambda fills this in. It stays null if connect never calls the
            // factory.
            var selection: WifiNetworkSocketFactory.Selection? = null
            val transport = TcpSocketObdTransport.connect(
                host = host,
                port = port,
                socketFactory = {
                    WifiNetworkSocketFactory.createSelection(context, host).also { chosen ->
                        selection = chosen
                    }.socket
                },
            )
            // When there is no selection, or the selection has no specific network, the plain
            // transport is returned without wrapping.
            val activeSelection = selection ?: return transport
            val network = activeSelection.network ?: return transport
            val boundTransport = NetworkBoundWifiTransport(transport, network)
            // transfer is called with the inner transport and its wrapper only when a
            // TransportResourceOwner is current.
            TransportResourceOwner.currentOrNull()?.transfer(transport, boundTransport)
            return boundTransport
        } catch (error: Exception) {
            throw AdapterConnectionException(
                ProbeResult.failure(
                    ProbeStage.SOCKET,
                    "Could not reach the WiFi adapter at $host:$port.\n" +
                        "Confirm the phone is on the adapter WiFi network and the endpoint is correct.",
                    error.message ?: error::class.simpleName,
                    recommendedAction = ProbeRecommendedAction.CHECK_WIFI,
                ),
                error,
            )
        }
    }

    internal fun parseEndpoint(endpoint: String): Pair<String, Int> {
        val parts = endpoint.trim().split(":")
        require(parts.size == 2) { "Invalid WiFi endpoint: $endpoint" }
        val host = parts[0].trim()
        require(host.isNotEmpty()) { "Invalid WiFi endpoint host: $endpoint" }
        val port = parts[1].trim().toIntOrNull() ?: throw IllegalArgumentException("Invalid WiFi port: $endpoint")
        require(port in 1..65535) { "Invalid WiFi port range: $endpoint" }
        return host to port
    }

    fun saveCustomEndpoint(context: Context, endpoint: String) {
        // Validation throws before anything is written, so a bad endpoint leaves the stored values
        // unchanged.
        parseEndpoint(endpoint) // Validate
        val preparedEndpoint = endpoint.trim()
        val current = loadCustomEndpoints(context)
        // The list is ordered most recent first. Saving B when [A, B, C] is stored gives [B, A,
        // C]. Beyond eight entries, the oldest ones are dropped.
        val updated = (listOf(preparedEndpoint) + current.filterNot { it == preparedEndpoint })
            .take(8)
        // Writes both the single key and the list in one editor, and apply commits them
        // asynchronously.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(customEndpointKey, preparedEndpoint)
            .putString(customEndpointsKey, updated.joinToString("\n"))
            .apply()
    }

    /**
     * Returns the head of the merged list, which is the most recently saved valid endpoint.
     */
    fun loadCustomEndpoint(context: Context): String? =
        loadCustomEndpoints(context).firstOrNull()

    fun loadCustomEndpoints(context: Context): List<String> {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // Blank or unparseable lines are dropped silently instead of failing the load.
        val saved = prefs.getString(customEndpointsKey, null)
            ?.lineSequence()
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.filter { endpoint -> runCatching { parseEndpoint(endpoint) }.isSuccess }
            ?.toList()
            .orEmpty()
        val legacy = context
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(customEndpointKey, null)
            ?.trim()
            ?.takeIf { endpoint -> runCatching { parseEndpoint(endpoint) }.isSuccess }
        // The single-key value is appended last and deduplicated, so an endpoint stored only under
        // that key still loads.
        return (saved + listOfNotNull(legacy)).distinct()
    }
}
