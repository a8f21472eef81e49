/*
 * Runs one sing-box libbox service inside the app's Android VPN and gives it the Android
 * networking it needs. `start` sets up libbox once, tears down any earlier instance, then builds a
 * platform interface and a command handler. It hands both to a `CommandServer` and loads the
 * config text into it. The platform interface tracks a usable non-VPN internet network through
 * callbacks and builds the tun with `VpnService.Builder`. It also answers libbox's questions about
 * interfaces and connection owners. `commandServer` and `platformInterface` are written only under
 * `lock`, are volatile for lock-free reads, and are released together by `stopLocked`.
 */
package app.capybara.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.system.OsConstants
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds at most one running service. `start` and `stop` synchronize on `lock`, so a start cannot
 * interleave with another start or stop.
 */
internal object SingboxLibboxBridge {
    private const val TAG = "Capybara"

    /**
     * Set to true on the first `setupLibbox` call, so every later call returns at once and
     * `Libbox.setup` runs at most once per process.
     */
    private val setupDone = AtomicBoolean(false)
    private val lock = Any()

    /**
     * Volatile because `isRunning` and the libbox callbacks read these fields without taking
     * `lock`.
     */
    @Volatile
    private var platformInterface: CapybaraPlatformInterface? = null

    @Volatile
    private var commandServer: CommandServer? = null

    /**
     * Reads only `commandServer`. It is true from a successful `start` until `stopLocked` clears
     * the field.
     */
    @JvmStatic
    val isRunning: Boolean
        get() = commandServer != null

    /**
     * Called only from inside `start`'s synchronized block, with the application context.
     */
    private fun setupLibbox(context: Context) {
        if (!setupDone.compareAndSet(false, true)) return

        // libbox expects locales like "en_US" rather than BCP 47 "en-US"
        Libbox.setLocale(Locale.getDefault().toLanguageTag().replace("-", "_"))
        val baseDir = LibboxRuntimePaths.baseDir(context)
        val workingDir = LibboxRuntimePaths.workingDir(context)
        val tempDir = LibboxRuntimePaths.tempDir(context)

        val setupOptions = SetupOptions().apply {
            basePath = baseDir.path
            workingPath = workingDir.path
            tempPath = tempDir.path
            fixAndroidStack = true
            logMaxLines = 3000L
            debug = true
        }
        Libbox.setup(setupOptions)
        Log.d(TAG, "sing-box libbox setup complete")
    }

    /**
     * Returns true only if the config file exists, the server starts and the config loads. Any
     * exception is logged and returns false after `stopLocked`, which also releases the server and
     * platform interface of the failed start.
     */
    @JvmStatic
    fun start(context: Context, configPath: String): Boolean = synchronized(lock) {
        // Kept outside the try so that a failed start can hand it to `stopLocked`.
        var server: CommandServer? = null
        try {
            val configFile = File(configPath)
            if (!configFile.isFile) {
                Log.e(TAG, "sing-box config file does not exist: $configPath")
                return@synchronized false
            }

            // The application context is used so the platform interface and its system services do
            // not hold an Activity.
            setupLibbox(context.applicationContext)
            // Tears down any previous server and platform interface first. This unregisters the
            // old network callback and closes the old tun before a new one is opened.
            stopLocked()

            val platform = CapybaraPlatformInterface(context.applicationContext)
            // `isRunning` does not read it, so it is published at once and a failed start below
            // still closes it.
            platformInterface = platform
            val handler = SingboxCommandHandler()
            server = CommandServer(handler, platform)
            server.start()
            // The whole config file is read as one string and loaded with default
            // `OverrideOptions`.
            server.startOrReloadService(configFile.readText(), OverrideOptions())

            // Published only after the config has loaded, so `isRunning` never reports true for a
            // server that failed partway through startup.
            commandServer = server
            Log.d(TAG, "sing-box libbox service started")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start sing-box libbox service", e)
            // A server that failed partway is published here only so that `stopLocked` closes it.
            if (server != null) commandServer = server
            stopLocked()
            false
        }
    }

    /**
     * Callable from any thread. libbox also reaches it through
     * `SingboxCommandHandler.serviceStop`.
     */
    @JvmStatic
    fun stop() = synchronized(lock) {
        stopLocked()
    }

    /**
     * Must run with `lock` held. `commandServer` is cleared first, so `isRunning` is already false
     * during teardown. `closeService` and `close` each have their own try, so a failure in the
     * first does not skip the second. With nothing running, it only clears `platformInterface`.
     */
    private fun stopLocked() {
        val server = commandServer
        commandServer = null

        if (server != null) {
            try {
                server.closeService()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to close sing-box libbox service", e)
            }
        }
        if (server != null) {
            try {
                server.close()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to close sing-box command server", e)
            }
        }

        // Unregisters the network callback, closes the tun, stops DNS threads and resets the VPN's
        // underlying networks.
        platformInterface?.close()
        platformInterface = null
    }

    /**
     * Receives control requests from libbox. Only stop has an effect; reload, system proxy and
     * debug requests are just logged or answered with fixed values.
     */
    private class SingboxCommandHandler : CommandServerHandler {
        override fun serviceStop() {
            stop()
        }

        override fun serviceReload() {
            // The config is not re-read here; a reload request only produces a log line.
            Log.d(TAG, "sing-box requested service reload")
        }

        override fun getSystemProxyStatus(): SystemProxyStatus {
            // Reports the system proxy as unavailable and disabled, and `setSystemProxyEnabled`
            // below ignores any request.
            return SystemProxyStatus().apply {
                available = false
                enabled = false
            }
        }

        override fun setSystemProxyEnabled(isEnabled: Boolean) {
            Log.d(TAG, "Ignoring Android system proxy request: $isEnabled")
        }

        override fun writeDebugMessage(message: String) {
            Log.d(TAG, message)
        }
    }

    /**
     * Bridges libbox to Android. It handles tun creation, socket protection, DNS, interface
     * listings and default-interface change reports, all driven by the underlying-network tracking
     * below.
     */
    private class CapybaraPlatformInterface(
        private val context: Context,
    ) : PlatformInterface {
        private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        /**
         * A cached pool whose threads are interrupted by `shutdownNow` in `close`.
         */
        private val dnsExecutor = Executors.newCachedThreadPool()
        /**
         * All network callbacks are delivered on the main thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Given a lambda rather than a fixed `Network`, so each use asks
         * `currentUnderlyingNetwork` afresh.
         */
        private val localDnsTransport = AndroidLocalDnsTransport(
            defaultNetworkProvider = { currentUnderlyingNetwork() },
            executor = dnsExecutor,
        )
        /**
         * Available and capability events both go through `updateUnderlyingNetwork`, which drops
         * unusable networks. A loss clears state only when the lost network is the one being
         * tracked.
         */
        private val underlyingNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                updateUnderlyingNetwork(network)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                updateUnderlyingNetwork(network)
            }

            override fun onLost(network: Network) {
                if (defaultUnderlyingNetwork == network) {
                    defaultUnderlyingNetwork = null
                    // With a null network, the listener receives an empty name and index -1.
                    notifyDefaultInterface(null)
                }
            }
        }

        /**
         * Kept so `close` can release the tun descriptor whose raw fd was handed to libbox.
         */
        @Volatile
        private var vpnInterface: ParcelFileDescriptor? = null

        @Volatile
        private var defaultInterfaceListener: InterfaceUpdateListener? = null

        /**
         * Written from main-thread callbacks and from `currentUnderlyingNetwork` on libbox
         * threads, hence volatile.
         */
        @Volatile
        var defaultUnderlyingNetwork: Network? = null

        /**
         * Registers the callback first, then seeds the field from a scan, so a value exists before
         * any callback arrives.
         */
        init {
            registerUnderlyingNetworkCallback()
            defaultUnderlyingNetwork = findUnderlyingNetwork()
        }

        /**
         * Protects each socket libbox opens so it bypasses the tun. When no VPN service is active,
         * nothing happens. `usePlatformAutoDetectInterfaceControl` returning true makes libbox use
         * this.
         */
        override fun autoDetectInterfaceControl(fd: Int) {
            CapybaraVpnService.current?.protect(fd)
        }

        /**
         * Requires an active `CapybaraVpnService` and granted consent; `prepare` returns a
         * non-null Intent while consent is missing. The returned fd belongs to `vpnInterface`,
         * which `close` releases.
         */
        override fun openTun(options: TunOptions): Int {
            val service = CapybaraVpnService.current ?: error("VPN service is not active")
            if (VpnService.prepare(service) != null) {
                error("Android VPN permission is missing")
            }

            val builder = service.Builder()
                .setSession("Capybara")
                .setMtu(options.mtu)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // `setMetered` exists only from API 29.
                builder.setMetered(false)
            }

            // Whether any IPv4 or IPv6 address was added decides, on API 33+, what
            // `addRoutePrefixes` passes to `TunDefaultRoute.fallback`.
            val hasInet4 = addAddresses(builder, options.inet4Address)
            val hasInet6 = addAddresses(builder, options.inet6Address)
            // Routes and DNS servers are added only when libbox asks for auto-route. Addresses and
            // package rules are always applied.
            if (options.autoRoute) {
                addRoutes(builder, options, hasInet4, hasInet6)
                addDnsServers(builder, options)
            }
            addPackages(builder, options)

            // `establish` returns null when the app is not prepared as the VPN, which becomes an
            // exception here.
            val tun = builder.establish()
                ?: error("Android VPN interface establish returned null")
            vpnInterface = tun
            return tun.fd
        }

        /**
         * Maps a connection to its owning UID through `getConnectionOwnerUid`, which exists only
         * from API 29. Below that it throws, and `useProcFS` returns true.
         */
        override fun findConnectionOwner(
            ipProtocol: Int,
            sourceAddress: String,
            sourcePort: Int,
            destinationAddress: String,
            destinationPort: Int,
        ): ConnectionOwner {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw UnsupportedOperationException("connection owner requires Android Q+")
            }
            val uid = connectivity.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(sourceAddress, sourcePort),
                InetSocketAddress(destinationAddress, destinationPort),
            )
            if (uid == Process.INVALID_UID) {
                error("connection owner not found")
            }
            // A shared UID can map to several packages. The first becomes `userName` and all of
            // them are passed on; an unknown UID gives an empty list and an empty name.
            val packages = context.packageManager.getPackagesForUid(uid)?.toList().orEmpty()
            return ConnectionOwner().apply {
                userId = uid
                userName = packages.firstOrNull().orEmpty()
                setAndroidPackageNames(LibboxStringIterator(packages))
            }
        }

        /**
         * Stores the listener and reports the current network at once, so libbox gets a value
         * without waiting for a change.
         */
        override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            defaultInterfaceListener = listener
            notifyDefaultInterface(currentUnderlyingNetwork())
        }

        /**
         * Clears whatever listener is stored, regardless of which one is passed in.
         */
        override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            defaultInterfaceListener = null
        }

        /**
         * Joins each ConnectivityManager network to the `java.net.NetworkInterface` with the same
         * interface name. A network is skipped if its link properties, capabilities, name or
         * matching interface is missing.
         */
        override fun getInterfaces(): NetworkInterfaceIterator {
            val networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
            for (network in connectivity.allNetworks) {
                val linkProperties = connectivity.getLinkProperties(network) ?: continue
                val networkCapabilities = connectivity.getNetworkCapabilities(network) ?: continue
                val interfaceName = linkProperties.interfaceName?.takeIf { it.isNotEmpty() } ?: continue
                val networkInterface = networkInterfaces.firstOrNull { it.name == interfaceName } ?: continue
                val dnsServers = run {
                    val servers = mutableListOf<String>()
                    // DNS addresses whose `hostAddress` is null are dropped.
                    for (address in linkProperties.dnsServers) {
                        val server = address.hostAddress
                        if (server != null) {
                            servers.add(server)
                        }
                    }
                    servers
                }
                // The `continue` inside the argument skips an interface for which
                // `toLibboxInterface` returns null.
                result.add(toLibboxInterface(networkInterface, networkCapabilities, dnsServers) ?: continue)
            }
            return LibboxNetworkInterfaceIterator(result)
        }

        override fun includeAllNetworks(): Boolean = false

        override fun localDNSTransport(): LocalDNSTransport = localDnsTransport

        override fun clearDNSCache() = Unit

        override fun readWIFIState(): WIFIState? = null

        /**
         * An empty list: no system certificates are passed to libbox.
         */
        override fun systemCertificates(): StringIterator = LibboxStringIterator(emptyList())

        override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

        override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

        override fun underNetworkExtension(): Boolean = false

        override fun sendNotification(notification: Notification) {
            Log.d(TAG, "sing-box notification: ${notification.title} ${notification.body}")
        }

        /**
         * The callback is unregistered first, so no update reaches a half-closed object. Failures
         * from unregistering or closing the tun are swallowed. Passing null to
         * `setUnderlyingNetworks` returns the VPN to the system default network.
         */
        fun close() {
            try {
                connectivity.unregisterNetworkCallback(underlyingNetworkCallback)
            } catch (_: Exception) {
            }
            try {
                vpnInterface?.close()
            } catch (_: Exception) {
            }
            vpnInterface = null
            dnsExecutor.shutdownNow()
            CapybaraVpnService.current?.setUnderlyingNetworks(null)
        }

        /**
         * Returns the tracked network while it stays usable, otherwise the first usable one from a
         * scan. If the scan finds none, null is returned but the old value is kept in the field.
         */
        fun currentUnderlyingNetwork(): Network? {
            val current = defaultUnderlyingNetwork
            if (current != null && isUsableUnderlyingNetwork(current)) return current
            val next = findUnderlyingNetwork()
            if (next != null) defaultUnderlyingNetwork = next
            return next
        }

        /**
         * Returns true if the iterator gave at least one address.
         */
        private fun addAddresses(builder: VpnService.Builder, iterator: RoutePrefixIterator): Boolean {
            var added = false
            while (iterator.hasNext()) {
                val prefix = iterator.next()
                builder.addAddress(prefix.address(), prefix.prefix())
                added = true
            }
            return added
        }

        private fun addDnsServers(builder: VpnService.Builder, options: TunOptions) {
            val servers = options.dnsServerAddress?.value.orEmpty()
            if (servers.isBlank()) return
            servers.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { builder.addDnsServer(it) }
        }

        private fun addExcludedRoutePrefixes(builder: VpnService.Builder, iterator: RoutePrefixIterator) {
            // `excludeRoute` exists only from API 33. Below that, the iterator is left unread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            while (iterator.hasNext()) {
                val prefix = iterator.next()
                builder.excludeRoute(
                    IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix()),
                )
            }
        }

        /**
         * Allowed packages come from the include list. Only without one, since the builder takes
         * allowed or disallowed applications but not both, are the exclude list's packages and
         * then this app's own package disallowed.
         */
        private fun addPackages(builder: VpnService.Builder, options: TunOptions) {
            val include = options.includePackage
            var hasInclude = false
            while (include.hasNext()) {
                builder.addAllowedApplication(include.next())
                hasInclude = true
            }
            // Every package not allowed, this app's own among them, stays outside the tunnel.
            if (hasInclude) return
            // Tracks whether the exclude list already named this app, so it is not disallowed
            // twice.
            var includesSelf = false
            val exclude = options.excludePackage
            while (exclude.hasNext()) {
                val packageName = exclude.next()
                if (packageName == context.packageName) includesSelf = true
                builder.addDisallowedApplication(packageName)
            }
            // Keep this app's own traffic outside the tunnel
            if (!includesSelf) {
                builder.addDisallowedApplication(context.packageName)
            }
        }

        /**
         * Adds every route from the iterator. If `fallbackAddress` is non-null,
         * `TunDefaultRoute.fallback` gets whether any route was added and whether the family has
         * an address; a pair it returns is added as one more route.
         */
        private fun addRoutePrefixes(
            builder: VpnService.Builder,
            iterator: RoutePrefixIterator,
            hasAddress: Boolean,
            fallbackAddress: String?,
        ) {
            var hasRoute = false
            while (iterator.hasNext()) {
                val prefix = iterator.next()
                builder.addRoute(prefix.address(), prefix.prefix())
                hasRoute = true
            }

            val fallbackRoute = fallbackAddress?.let { TunDefaultRoute.fallback(hasRoute, hasAddress, it) }
            if (fallbackRoute != null) {
                builder.addRoute(fallbackRoute.first, fallbackRoute.second)
            }
        }

        private fun addRoutes(
            builder: VpnService.Builder,
            options: TunOptions,
            hasInet4Address: Boolean,
            hasInet6Address: Boolean,
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addRoutePrefixes(builder, options.getInet4RouteAddress(), hasInet4Address, TunDefaultRoute.IPV4_ANY)
                addRoutePrefixes(builder, options.getInet6RouteAddress(), hasInet6Address, TunDefaultRoute.IPV6_ANY)
                addExcludedRoutePrefixes(builder, options.getInet4RouteExcludeAddress())
                addExcludedRoutePrefixes(builder, options.getInet6RouteExcludeAddress())
            } else {
                addRoutePrefixes(builder, options.getInet4RouteRange(), false, null)
                addRoutePrefixes(builder, options.getInet6RouteRange(), false, null)
            }
        }

        /**
         * Returns the first usable network in `allNetworks` order, or null.
         */
        private fun findUnderlyingNetwork(): Network? {
            for (network in connectivity.allNetworks) {
                if (isUsableUnderlyingNetwork(network)) return network
            }
            return null
        }

        /**
         * Usable means internet, not restricted and not a VPN, so the app's own tun is never
         * chosen. This is the same set of capabilities as the callback's request.
         */
        private fun isUsableUnderlyingNetwork(network: Network): Boolean {
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }

        /**
         * Does nothing without a listener. A missing network or interface name is reported as ""
         * with index -1. Otherwise the interface is expensive when it lacks NOT_METERED. The last
         * argument is always false.
         */
        fun notifyDefaultInterface(network: Network?) {
            val listener = defaultInterfaceListener ?: return
            val linkProperties = network?.let { connectivity.getLinkProperties(it) }
            val interfaceName = linkProperties?.interfaceName
            if (interfaceName.isNullOrEmpty()) {
                listener.updateDefaultInterface("", -1, false, false)
                return
            }

            // The index is -1 when `java.net` cannot resolve the name.
            val interfaceIndex = NetworkInterface.getByName(interfaceName)?.index ?: -1
            val capabilities = connectivity.getNetworkCapabilities(network)
            val isExpensive = capabilities?.let {
                !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            } ?: false
            listener.updateDefaultInterface(interfaceName, interfaceIndex, isExpensive, false)
        }

        /**
         * On API 31+, this follows the best network matching the request. On API 28 to 30,
         * `requestNetwork` is used. Older releases follow the system default network with no
         * filter, leaving `updateUnderlyingNetwork` to reject unusable ones. A registration
         * failure is only logged, and the init scan still seeds the field.
         */
        private fun registerUnderlyingNetworkCallback() {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            try {
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                        connectivity.registerBestMatchingNetworkCallback(request, underlyingNetworkCallback, mainHandler)
                    }
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                        connectivity.requestNetwork(request, underlyingNetworkCallback, mainHandler)
                    }
                    else -> {
                        connectivity.registerDefaultNetworkCallback(underlyingNetworkCallback, mainHandler)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to register Android underlying network callback", e)
            }
        }

        private fun toLibboxInterface(
            networkInterface: NetworkInterface,
            networkCapabilities: NetworkCapabilities,
            dnsServers: List<String>,
        ): io.nekohasekai.libbox.NetworkInterface? {
            val interfaceName = networkInterface.name
            if (interfaceName.isNullOrEmpty()) return null

            // The first matching transport wins. For example, a cellular interface with internet
            // that supports multicast gets type 1 and flags UP|RUNNING|MULTICAST.
            val type = when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }
            var flags = 0
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // UP and RUNNING are derived from the INTERNET capability, not from the
                // interface's own state.
                flags = flags or (OsConstants.IFF_UP or OsConstants.IFF_RUNNING)
            }
            if (networkInterface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
            if (networkInterface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
            if (networkInterface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST

            return io.nekohasekai.libbox.NetworkInterface().apply {
                name = networkInterface.name
                index = networkInterface.index
                mtu = networkInterface.mtu
                this.type = type
                this.flags = flags
                val addresses = mutableListOf<String>()
                for (address in networkInterface.interfaceAddresses) {
                    // Addresses the formatter cannot render (it returns null) are left out.
                    LibboxAddressFormatter.format(address.address, address.networkPrefixLength)
                        ?.let { addresses.add(it) }
                }
                setAddresses(LibboxStringIterator(addresses))
                setDNSServer(LibboxStringIterator(dnsServers))
                metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }

        /**
         * Ignores unusable networks. Otherwise it records the network, makes it the VPN's only
         * underlying network (errors swallowed), and then tells libbox's listener.
         */
        fun updateUnderlyingNetwork(network: Network) {
            if (!isUsableUnderlyingNetwork(network)) return
            defaultUnderlyingNetwork = network
            try {
                CapybaraVpnService.current?.setUnderlyingNetworks(arrayOf(network))
            } catch (_: Exception) {
            }
            notifyDefaultInterface(network)
        }
    }
}
