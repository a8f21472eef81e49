/*
 * Stand-in for sing-box's libbox (a Go library bound for Android): the value types and the
 * interfaces that the engine and the platform hand each other, with only the members called here.
 */
package io.nekohasekai.libbox

interface StringIterator {
    fun hasNext(): Boolean

    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean

    fun next(): NetworkInterface
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean

    fun next(): RoutePrefix
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface LocalDNSTransport {
    fun raw(): Boolean

    fun lookup(ctx: ExchangeContext, network: String, domain: String)

    fun exchange(ctx: ExchangeContext, message: ByteArray)
}

interface CommandServerHandler {
    fun serviceStop()

    fun serviceReload()

    fun getSystemProxyStatus(): SystemProxyStatus

    fun setSystemProxyEnabled(isEnabled: Boolean)

    fun writeDebugMessage(message: String)
}

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)

    fun openTun(options: TunOptions): Int

    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner

    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)

    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)

    fun getInterfaces(): NetworkInterfaceIterator

    fun includeAllNetworks(): Boolean

    fun localDNSTransport(): LocalDNSTransport

    fun clearDNSCache()

    fun readWIFIState(): WIFIState?

    fun systemCertificates(): StringIterator

    fun useProcFS(): Boolean

    fun usePlatformAutoDetectInterfaceControl(): Boolean

    fun underNetworkExtension(): Boolean

    fun sendNotification(notification: Notification)
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
    var logMaxLines = 0L
    var debug = false
}

class OverrideOptions

class StringBox(val value: String?)

class WIFIState(val ssid: String, val bssid: String)

class Notification(val title: String, val body: String)

class SystemProxyStatus {
    var available = false
    var enabled = false
}

class ConnectionOwner {
    var userId = 0
    var userName = ""
    var androidPackageNames: List<String> = emptyList()
        private set

    fun setAndroidPackageNames(names: StringIterator) {
        androidPackageNames = names.toList()
    }
}

class NetworkInterface {
    var name = ""
    var index = 0
    var mtu = 0
    var type = 0
    var flags = 0
    var metered = false
    var addresses: List<String> = emptyList()
        private set
    var dnsServers: List<String> = emptyList()
        private set

    fun setAddresses(values: StringIterator) {
        addresses = values.toList()
    }

    fun setDNSServer(values: StringIterator) {
        dnsServers = values.toList()
    }

    override fun toString() = "$name#$index mtu=$mtu type=$type flags=$flags metered=$metered addresses=$addresses dns=$dnsServers"
}

/** An address and its prefix length, from text such as "172.19.0.1/30". */
class RoutePrefix(private val text: String) {
    fun address(): String = text.substringBefore('/')

    fun prefix(): Int = text.substringAfter('/', if (':' in text) "128" else "32").toInt()
}

/** What the engine answers a local DNS question with, as the platform's transport reports it. */
class ExchangeContext {
    var addresses: String? = null
    var answer: ByteArray? = null
    var rcode: Int? = null
    var errno: Int? = null
    private var cancelHook: (() -> Unit)? = null

    fun onCancel(hook: () -> Unit) {
        cancelHook = hook
    }

    fun cancel() {
        cancelHook?.invoke()
    }

    /**
     * Only stores the result for a test to read, whereas libbox's context hands it back to the
     * engine's pending DNS query.
     */
    fun success(result: String) {
        addresses = result
    }

    fun rawSuccess(result: ByteArray) {
        answer = result
    }

    fun errorCode(code: Int) {
        rcode = code
    }

    fun errnoCode(code: Int) {
        errno = code
    }
}

internal fun StringIterator.toList(): List<String> {
    val values = mutableListOf<String>()
    while (hasNext()) values.add(next())
    return values
}
