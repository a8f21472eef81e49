/*
 * Stand-in for libbox's tun options, read from a tun inbound of the config: each getter of a list
 * hands out a new iterator, as the engine's do.
 */
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

class TunOptions(inbound: JSONObject) {
    private val addresses = strings(inbound.optJSONArray("address"))
    private val routeAddresses = strings(inbound.optJSONArray("route_address"))
    private val routeExcludeAddresses = strings(inbound.optJSONArray("route_exclude_address"))
    private val includePackages = strings(inbound.optJSONArray("include_package"))
    private val excludePackages = strings(inbound.optJSONArray("exclude_package"))

    val mtu: Int = inbound.optInt("mtu", 9000)
    val autoRoute: Boolean = inbound.optBoolean("auto_route")
    val inet4Address: RoutePrefixIterator get() = prefixes(addresses, inet6 = false)
    val inet6Address: RoutePrefixIterator get() = prefixes(addresses, inet6 = true)
    val includePackage: StringIterator get() = iterator(includePackages)
    val excludePackage: StringIterator get() = iterator(excludePackages)

    /** The tun's first address, IPv4 before IPv6, is where the engine answers DNS. */
    val dnsServerAddress: StringBox?
        get() = (addresses.filter { ':' !in it } + addresses.filter { ':' in it })
            .firstOrNull()?.let { StringBox(RoutePrefix(it).address()) }

    fun getInet4RouteAddress(): RoutePrefixIterator = prefixes(routeAddresses, inet6 = false)

    fun getInet6RouteAddress(): RoutePrefixIterator = prefixes(routeAddresses, inet6 = true)

    fun getInet4RouteExcludeAddress(): RoutePrefixIterator = prefixes(routeExcludeAddresses, inet6 = false)

    fun getInet6RouteExcludeAddress(): RoutePrefixIterator = prefixes(routeExcludeAddresses, inet6 = true)

    fun getInet4RouteRange(): RoutePrefixIterator = getInet4RouteAddress()

    fun getInet6RouteRange(): RoutePrefixIterator = getInet6RouteAddress()

    /**
     * A field given as a single string rather than an array yields an empty list here, whereas
     * sing-box accepts a single value for these list fields.
     */
    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else List(array.length()) { array.getString(it) }

    private fun prefixes(values: List<String>, inet6: Boolean): RoutePrefixIterator {
        val items = values.filter { (':' in it) == inet6 }.map(::RoutePrefix).iterator()
        return object : RoutePrefixIterator {
            override fun hasNext() = items.hasNext()

            override fun next() = items.next()
        }
    }

    private fun iterator(values: List<String>): StringIterator {
        val items = values.iterator()
        return object : StringIterator {
            override fun hasNext() = items.hasNext()

            override fun next() = items.next()
        }
    }
}
