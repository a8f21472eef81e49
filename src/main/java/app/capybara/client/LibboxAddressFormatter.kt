package app.capybara.client

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

object LibboxAddressFormatter {
    @Throws(UnknownHostException::class)
    fun format(address: InetAddress?, prefixLength: Short): String? {
        if (address == null) return null
        val maxPrefixLength = when (address) {
            is Inet4Address -> 32
            is Inet6Address -> 128
            else -> return null
        }
        // The valid range is 0–32 for IPv4 and 0–128 for IPv6, so an IPv4 address with prefix 33
        // yields null.
        if (prefixLength < 0 || prefixLength > maxPrefixLength) {
            return null
        }
        val stringAddress = when (address) {
            is Inet6Address -> {
                // Rebuilding the address from its raw bytes drops the scope, and stripScopeId also
                // cuts any "%" suffix, so "fe80::1%wlan0" becomes "fe80::1".
                val unscopedAddress = InetAddress.getByAddress(address.address)
                stripScopeId(unscopedAddress.hostAddress)
            }
            else -> address.hostAddress
        }
        if (stringAddress.isNullOrBlank()) {
            return null
        }
        return "$stringAddress/$prefixLength"
    }

    private fun stripScopeId(value: String?): String? {
        if (value.isNullOrBlank()) {
            return null
        }
        val scopeIndex = value.indexOf('%')
        return if (scopeIndex == -1) value else value.substring(0, scopeIndex)
    }
}
