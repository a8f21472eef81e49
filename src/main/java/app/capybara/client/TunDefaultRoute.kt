/*
 * Builds a default route with prefix length 0 through the given any-address, but only when no route
 * was given and the family has an address.
 */
package app.capybara.client

internal object TunDefaultRoute {
    const val IPV4_ANY = "0.0.0.0"
    const val IPV6_ANY = "::"

    // Default route (address, prefix length 0), or null when none is needed.
    fun fallback(hasRoute: Boolean, hasAddress: Boolean, anyAddress: String): Pair<String, Int>? {
        if (hasRoute || !hasAddress) return null
        return Pair(anyAddress, 0)
    }
}
