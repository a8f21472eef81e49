/*
 * Calls that exist only from API 29: the typed foreground start of the VPN service and the
 * DnsResolver queries, whose arguments are passed on as given with no query flags.
 */
package D

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.net.InetAddress
import java.util.concurrent.Executor

object c_2 {
    /** Same id as CapybaraVpnService's notification. */
    private const val NOTIFICATION_ID = 1001

    fun w(service: Service, notification: Notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
    }

    fun o(
        resolver: DnsResolver,
        network: Network,
        domain: String,
        executor: Executor,
        cancellationSignal: CancellationSignal,
        callback: DnsResolver.Callback<in List<InetAddress>>,
    ) {
        resolver.query(network, domain, DnsResolver.FLAG_EMPTY, executor, cancellationSignal, callback)
    }

    fun n(
        resolver: DnsResolver,
        network: Network,
        domain: String,
        nsType: Int,
        executor: Executor,
        cancellationSignal: CancellationSignal,
        callback: DnsResolver.Callback<in List<InetAddress>>,
    ) {
        resolver.query(network, domain, nsType, DnsResolver.FLAG_EMPTY, executor, cancellationSignal, callback)
    }

    fun p(
        resolver: DnsResolver,
        network: Network,
        query: ByteArray,
        executor: Executor,
        cancellationSignal: CancellationSignal,
        callback: DnsResolver.Callback<in ByteArray>,
    ) {
        resolver.rawQuery(network, query, DnsResolver.FLAG_EMPTY, executor, cancellationSignal, callback)
    }
}
