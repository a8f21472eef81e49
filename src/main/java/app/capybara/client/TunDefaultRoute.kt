/*
 * Builds a default route with prefix length 0 through the given any-address, but only when IPv6 is
 * available and not preferred.
 */
package app.capybara.client

internal object TunDefaultRoute {
    const val IPV4_ANY = "0.0.0.0"
    const val IPV6_ANY = "::"

    // Default route (address, prefix length 0), or null when none is needed.
    fun fallback(preferIpv6: Boolean, ipv6Available: Boolean, anyAddress: String): Pair<String, Int>? {
        if (preferIpv6 || !ipv6Available) return null
        return Pair(anyAddress, 0)
    }
}
