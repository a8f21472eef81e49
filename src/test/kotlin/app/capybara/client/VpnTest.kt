/*
 * Robolectric tests that drive the app through a Device, which calls its Flutter channels by name
 * and returns each result as text such as "true", "false" or "error CODE message". The Device
 * reports log lines, stream events and service changes into output. Most tests grant VPN consent
 * and connect with a sing-box JSON config. They then check the tuns recorded in
 * ShadowTunBuilder.established and the libbox stub's CommandServer.current, which is set while the
 * engine runs and cleared when its service closes. Without consent granted first, a connect waits
 * for the consent step.
 */
package app.capybara.client

import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.RouteInfo
import app.capybara.client.example.Device
import app.capybara.client.stubs.ShadowTunBuilder
import io.nekohasekai.libbox.CommandServer
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    /**
     * Tests match its lines by prefix: "log <tag>: ", "event <channel>: " and "service ".
     */
    private val output = mutableListOf<String>()
    private val device = Device { output.add(it) }

    @After
    fun leaveTheApp() = device.close()

    /**
     * Builds a config with one tun inbound and route.auto_detect_interface on, so the libbox stub
     * also starts its default-interface monitor and logs each interface;
     * tun("\"auto_route\":false") gives {"inbounds":[{"type":"tun","auto_route":false}],...}.
     */
    private fun tun(inbound: String) = """{"inbounds":[{"type":"tun",$inbound}],"route":{"auto_detect_interface":true}}"""

    /**
     * Two addresses (IPv4 /30, IPv6 /126), auto_route with no route_address, one excluded range
     * and one excluded package.
     */
    private val config = tun(
        """"address":["172.19.0.1/30","fdfe::1/126"],"auto_route":true,""" +
            """"route_exclude_address":["192.168.0.0/16"],"exclude_package":["org.example.bank"]""",
    )

    /**
     * The text goes under the "config" key; a null text yields the "Config is null" error checked
     * in connectErrors.
     */
    private fun connect(text: String? = config) = device.call(PROXY, "connect", mapOf("config" to text))

    private fun ip(text: String) = InetAddress.getByName(text)

    private fun connected() = device.call(PROXY, "isConnected")

    @Test
    fun appStartRegistersChannelsUnderBothNames() {
        val messenger = device.activity.flutterEngine!!.dartExecutor.binaryMessenger
        // The stub messenger keeps handlers under their channel names, so the keys show both the
        // current and the legacy names are registered.
        assertTrue(messenger.methodHandlers.keys.containsAll(listOf(PROXY, LEGACY, "app.capybara.client/chatwoot")))
        assertTrue(messenger.streamHandlers.keys.containsAll(listOf(STATUS, LEGACY_STATUS)))
        assertEquals(Color.BLACK, device.activity.window.navigationBarColor)
        // An unknown method on the legacy channel answers "not implemented".
        assertEquals("not implemented", device.call(LEGACY, "reconnect"))
    }

    @Test
    fun connectWithConsentHeldBuildsTheTunFromTheConfig() {
        // Consent held before connect, so the service starts without a dialog.
        device.consent(true)
        assertEquals("true", connect())
        assertEquals("true", connected())
        assertEquals("true", device.call(LEGACY, "isConnected"))
        // single() fails unless exactly one tun was established.
        val tun = ShadowTunBuilder.established.single()
        // The config names no mtu, so this is the stub TunOptions default.
        assertEquals(9000, tun.mtu)
        assertEquals(listOf(ip("172.19.0.1"), ip("fdfe::1")), tun.addresses.map { it.address })
        // Excluded ranges arrive as RTN_THROW routes; everything else is a routed destination.
        val (excluded, routes) = tun.routes.partition { it.type == RouteInfo.RTN_THROW }
        // No route_address: a default route for each family that has an address.
        assertEquals(listOf(IpPrefix(ip("0.0.0.0"), 0), IpPrefix(ip("::"), 0)), routes.map { it.destination })
        assertEquals(listOf("192.168.0.0/16"), excluded.map { it.destination.toString() })
        // Only the first IPv4 address, not the IPv6 one, becomes the DNS server.
        assertEquals(listOf("172.19.0.1"), tun.dnsServers)
        // The app's own package is added after the config's exclusions.
        assertEquals(listOf("org.example.bank", "app.capybara.client"), tun.disallowedApplications)
        // Both lines come from the libbox stub because auto_detect_interface is true.
        assertTrue(output.any { it.startsWith("log libbox: default interface: '") })
        assertTrue(output.any { it.startsWith("log libbox: interface: ") })
        // The fd that openTun returned; the stub resets it to -1 on close.
        assertTrue(CommandServer.current!!.tunFd >= 0)
    }

    @Test
    fun connectStartsOnceTheConsentDialogIsAllowed() {
        // Without consent, connect still answers "true", but nothing runs until the dialog is
        // allowed.
        assertEquals("true", connect())
        assertEquals("false", connected())
        device.step("vpn-consent allow")
        assertEquals("true", connected())
        assertEquals(1, ShadowTunBuilder.established.size)
    }

    @Test
    fun tunRulesWithoutFallbackOrAutoRoute() {
        device.consent(true)
        // Its only address is IPv4, so the IPv4 route_address applies and IPv6 gets no route; the
        // config already excludes the app, and the assertion below shows it is not listed twice.
        connect(tun(""""address":["10.1.0.1/24"],"auto_route":true,"route_address":["10.0.0.0/8"],"exclude_package":["app.capybara.client"]"""))
        connect(tun(""""address":["10.1.0.1/24"],"auto_route":false"""))
        connect(tun(""""address":["10.1.0.1/24"],"include_package":["org.example.browser"]"""))
        // Destructuring needs at least three tuns and takes them in connect order.
        val (routed, unrouted, included) = ShadowTunBuilder.established
        // A given route replaces the default one, and a family without an address gets none.
        assertEquals(listOf("10.0.0.0/8"), routed.routes.map { it.destination.toString() })
        assertEquals(listOf("app.capybara.client"), routed.disallowedApplications)
        // With auto_route off there are neither routes nor a DNS server.
        assertTrue(unrouted.routes.isEmpty() && unrouted.dnsServers.isNullOrEmpty())
        // With an include list, only those packages are in the tunnel; none is disallowed.
        assertEquals(listOf("org.example.browser"), included.allowedApplications)
        // Null rather than empty: no package was disallowed at all.
        assertNull(included.disallowedApplications)
    }

    @Test
    fun deniedConsentStartsNothing() {
        connect()
        device.step("vpn-consent deny")
        assertEquals("false", connected())
        assertTrue(ShadowTunBuilder.established.isEmpty())
    }

    @Test
    fun disconnectStopsServiceEngineAndTun() {
        device.consent(true)
        connect()
        // Each listen receives the current state at once, which is why "true" appears before the
        // disconnect.
        device.step("listen $STATUS")
        device.step("listen $LEGACY_STATUS")
        assertEquals("true", device.call(PROXY, "disconnect"))
        assertEquals("false", connected())
        assertNull(CommandServer.current)
        // Each listen gets the current state at once; the one sink goes to the latest listener.
        assertEquals(
            listOf("event $STATUS: true", "event $LEGACY_STATUS: true", "event $LEGACY_STATUS: false"),
            output.filter { it.startsWith("event") },
        )
        // The last service line, since earlier ones were logged during start.
        assertEquals("service destroyed", output.last { it.startsWith("service") })
    }

    @Test
    fun revokeStopsTheVpn() {
        device.consent(true)
        connect()
        // The system revoking the VPN must tear down the engine as disconnect does.
        device.step("revoke")
        assertEquals("false", connected())
        assertNull(CommandServer.current)
    }

    @Test
    fun engineRequestsStopTheService() {
        device.consent(true)
        connect()
        val server = CommandServer.current!!
        // The handler reports no system proxy, and the platform claims auto-detect socket control
        // for itself.
        assertFalse(server.handler.getSystemProxyStatus().available)
        assertTrue(server.platform.usePlatformAutoDetectInterfaceControl())
        // A stop asked for by the engine must close its service, which clears current.
        server.handler.serviceStop()
        assertNull(CommandServer.current)
    }

    @Test
    fun connectErrors() {
        assertEquals("error INVALID_ARGUMENT Config is null", connect(null))
        device.consent(true)
        // Connect still answers "true"; the bad config only fails at engine start, where the
        // stub's JSONObject throws.
        assertEquals("true", connect("not json"))
        assertEquals("false", connected())
        // The failed start released its platform interface, and with it the network callback.
        assertTrue(shadowOf(device.activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        assertTrue(output.contains("service destroyed"))
        assertTrue(output.any { it.startsWith("log Capybara: Failed to start sing-box libbox service") })
    }

    @Test
    fun serviceStartWithoutUsableConfigStops() {
        // Both a missing extra and a path to no file must make the service stop itself.
        for (path in listOf(null, "/no/such/config.json")) {
            val intent = Intent(CapybaraVpnService.ACTION_START).putExtra(CapybaraVpnService.EXTRA_CONFIG_PATH, path)
            // Builds the service with the start intent, then runs onCreate and onStartCommand with
            // flags 0 and start id 1.
            val service = Robolectric.buildService(CapybaraVpnService::class.java, intent).create().startCommand(0, 1).get()
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertFalse(CapybaraVpnService.isVpnRunning)
        }
    }

    @Test
    fun addressFormatter() {
        // The scope id is dropped and IPv6 is written without "::" compression.
        assertEquals("fe80:0:0:0:0:0:0:1/64", LibboxAddressFormatter.format(InetAddress.getByName("fe80::1%1"), 64))
        assertEquals("10.0.0.1/32", LibboxAddressFormatter.format(InetAddress.getByName("10.0.0.1"), 32))
        // A prefix longer than 32 bits is rejected for IPv4.
        assertNull(LibboxAddressFormatter.format(InetAddress.getByName("10.0.0.1"), 33))
        assertNull(LibboxAddressFormatter.format(null, 8))
        assertNotNull(TunDefaultRoute.fallback(false, true, "::"))
    }

    private companion object {
        const val PROXY = "app.capybara.client/proxy"
        const val LEGACY = "app.capybara.client/v2ray"
        const val STATUS = "app.capybara.client/proxy_status"
        const val LEGACY_STATUS = "app.capybara.client/v2ray_status"
    }
}
