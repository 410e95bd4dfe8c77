/*
 * Builds the ordered list of host:port endpoints to try and checks whether two IPv4 addresses
 * share a subnet. Gateway hosts from deriveGatewayHosts feed buildWifiEndpointCandidates.
 * isIpv4InSameSubnet parses dotted quads through ipv4ToInt.
 */
package zenvolor.bt

val ObdWifiPorts = listOf(35000, 23, 30000)

fun deriveGatewayHosts(routeGateways: List<String>, dhcpServer: String?): List<String> {
    return (routeGateways + listOfNotNull(dhcpServer))
        .map { it.trim() }
        .filter { it.isNotEmpty() && it != "0.0.0.0" }
        .distinct()
}

fun buildWifiEndpointCandidates(
    saved: List<String>,
    cloneDefaults: List<String>,
    gatewayHosts: List<String>,
    ports: List<Int> = ObdWifiPorts,
): List<String> {
    // Each gateway takes every port in order, so hosts [a, b] with the default ports give a:35000,
    // a:23, a:30000, then b:35000 and so on.
    val fallbackCandidates = gatewayHosts.flatMap { host ->
        ports.map { port -> "$host:$port" }
    }

    // Saved entries come before clone defaults and gateway fallbacks, and distinct keeps the first
    // copy of each.
    return (saved + cloneDefaults + fallbackCandidates)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
}

fun isIpv4InSameSubnet(localIpv4: String, targetIpv4: String, prefixLength: Int): Boolean {
    if (prefixLength !in 0..32) return false

    val local = ipv4ToInt(localIpv4) ?: return false
    val target = ipv4ToInt(targetIpv4) ?: return false

    // Shifting an Int by 32 acts as a shift of 0, so prefix 0 must return here. Otherwise prefix
    // 24 gives mask 0xFFFFFF00.
    if (prefixLength == 0) return true

    val mask = (-1 shl (32 - prefixLength))
    return (local and mask) == (target and mask)
}

private fun ipv4ToInt(ip: String): Int? {
    val parts = ip.trim().split(".")
    if (parts.size != 4) return null

    var value = 0
    for (part in parts) {
        val octet = part.toIntOrNull() ?: return null
        if (octet !in 0..255) return null
        value = (value shl 8) or octet
    }
    return value
}
