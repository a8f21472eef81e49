/*
 * Stand-in for the tun device, which Robolectric's VpnService.Builder cannot establish: it keeps
 * what the builder was given, logs it under the tag "tun" and hands back a real descriptor. The
 * builder's text forms are taken through its InetAddress forms, as the JVM has no
 * InetAddress.parseNumericAddress, and an app is looked up as Android 15's builder does, which
 * reads no answer from the package service that Robolectric lacks.
 */
package app.capybara.client.stubs

import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    companion object {
        /** Each established tun's settings, oldest first. */
        val established = CopyOnWriteArrayList<VpnConfig>()

        @JvmStatic
        @Resetter
        fun reset() {
            established.clear()
        }
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun verifyApp(packageName: String) = Unit

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        config.addresses = ArrayList(ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses"))
        config.routes = ArrayList(ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes"))
        established.add(config)
        val (excluded, routes) = config.routes.partition { it.type == RouteInfo.RTN_THROW }
        Log.i(
            "tun",
            "session=${config.session} mtu=${config.mtu} addresses=${config.addresses} " +
                "routes=${routes.map { it.destination }} excludedRoutes=${excluded.map { it.destination }} " +
                "dns=${config.dnsServers} allowed=${config.allowedApplications} " +
                "disallowed=${config.disallowedApplications}",
        )
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
