/*
 * Stand-in for libbox's command server, the sing-box engine: it routes no traffic. It reads the
 * config it is given and asks the platform for what that config needs: a tun for a tun inbound,
 * and, with route.auto_detect_interface, the platform's socket control, its default-interface
 * monitor and its interface list, all logged under the tag "libbox". While running it can put a
 * question to the platform's local DNS transport, as the engine does for a local DNS server.
 */
package io.nekohasekai.libbox

import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import kotlin.random.Random

class CommandServer(val handler: CommandServerHandler, val platform: PlatformInterface) {
    companion object {
        private const val TAG = "libbox"

        /** The server whose service last started, until it closes. */
        @Volatile
        var current: CommandServer? = null
            private set
    }

    private var monitor: InterfaceUpdateListener? = null

    var tunFd = -1
        private set

    fun start() = Unit

    /** Throws, as the engine refuses it, on config text that isn't a JSON object. */
    fun startOrReloadService(config: String, options: OverrideOptions) {
        val json = JSONObject(config)
        val inbounds = json.optJSONArray("inbounds")
        for (i in 0 until (inbounds?.length() ?: 0)) {
            val inbound = inbounds!!.getJSONObject(i)
            if (inbound.optString("type") == "tun") {
                tunFd = platform.openTun(TunOptions(inbound))
                Log.i(TAG, "tun opened: fd $tunFd")
            }
        }
        if (json.optJSONObject("route")?.optBoolean("auto_detect_interface") == true) {
            Log.i(TAG, "platform socket control: ${platform.usePlatformAutoDetectInterfaceControl()}")
            val listener = object : InterfaceUpdateListener {
                override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
                    Log.i(TAG, "default interface: '$interfaceName' #$interfaceIndex expensive=$isExpensive constrained=$isConstrained")
                }
            }
            monitor = listener
            platform.startDefaultInterfaceMonitor(listener)
            val interfaces = platform.getInterfaces()
            while (interfaces.hasNext()) {
                Log.i(TAG, "interface: ${interfaces.next()}")
            }
        }
        current = this
    }

    fun closeService() {
        monitor?.let(platform::closeDefaultInterfaceMonitor)
        monitor = null
        tunFd = -1
        if (current === this) current = null
    }

    fun close() = Unit

    /** A lookup through the platform's local DNS transport, with a network name such as "ip4". */
    fun lookup(network: String, domain: String): ExchangeContext {
        val context = ExchangeContext()
        platform.localDNSTransport().lookup(context, network, domain)
        return context
    }

    /** A raw exchange of an A query for the name, when the transport takes raw messages. */
    fun exchange(domain: String): ExchangeContext {
        val transport = platform.localDNSTransport()
        check(transport.raw()) { "local DNS transport takes no raw messages" }
        val context = ExchangeContext()
        transport.exchange(context, query(domain))
        return context
    }

    private fun query(domain: String): ByteArray {
        val message = ByteArrayOutputStream()
        val id = Random.nextInt(0x10000)
        // Header: id, recursion desired, one question.
        message.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        for (label in domain.trimEnd('.').split('.')) {
            val bytes = label.toByteArray()
            message.write(bytes.size)
            message.write(bytes)
        }
        // Root, type A, class IN.
        message.write(byteArrayOf(0, 0, 1, 0, 1))
        return message.toByteArray()
    }
}
