/*
 * Stand-in for the system DNS resolver, whose queries Robolectric cannot run: it answers from this
 * machine's own name resolution and delivers through the given executor and callback, rcode 0 with
 * the addresses for a name that resolves and rcode 3 for one that does not. A raw query gets an
 * answer message built from its question.
 */
package app.capybara.client.stubs

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DnsResolver::class)
class ShadowDnsResolver {
    @Implementation
    fun query(
        network: Network,
        domain: String,
        flags: Int,
        executor: Executor,
        cancellationSignal: CancellationSignal?,
        callback: DnsResolver.Callback<in List<InetAddress>>,
    ) {
        val (addresses, rcode) = resolve(domain, null)
        executor.execute { if (cancellationSignal?.isCanceled != true) callback.onAnswer(addresses, rcode) }
    }

    @Implementation
    fun query(
        network: Network,
        domain: String,
        nsType: Int,
        flags: Int,
        executor: Executor,
        cancellationSignal: CancellationSignal?,
        callback: DnsResolver.Callback<in List<InetAddress>>,
    ) {
        val (addresses, rcode) = resolve(domain, nsType)
        executor.execute { if (cancellationSignal?.isCanceled != true) callback.onAnswer(addresses, rcode) }
    }

    @Implementation
    fun rawQuery(
        network: Network,
        query: ByteArray,
        flags: Int,
        executor: Executor,
        cancellationSignal: CancellationSignal?,
        callback: DnsResolver.Callback<in ByteArray>,
    ) {
        // The question: labels from offset 12 up to the root, then type and class.
        var end = 12
        val labels = mutableListOf<String>()
        while (query[end].toInt() != 0) {
            val length = query[end].toInt()
            labels.add(String(query, end + 1, length))
            end += length + 1
        }
        end += 5
        val nsType = ((query[end - 4].toInt() and 0xff) shl 8) or (query[end - 3].toInt() and 0xff)
        val (addresses, rcode) = resolve(labels.joinToString("."), nsType)
        val answer = ByteArrayOutputStream()
        answer.write(query, 0, 2)
        answer.write(byteArrayOf(0x81.toByte(), (0x80 or rcode).toByte(), 0, 1, 0, addresses.size.toByte(), 0, 0, 0, 0))
        answer.write(query, 12, end - 12)
        for (address in addresses) {
            val bytes = address.address
            // A pointer to the question's name, type, class IN, a TTL of 60 s, then the address.
            answer.write(byteArrayOf(0xc0.toByte(), 12, 0, nsType.toByte(), 0, 1, 0, 0, 0, 60, 0, bytes.size.toByte()))
            answer.write(bytes)
        }
        executor.execute { if (cancellationSignal?.isCanceled != true) callback.onAnswer(answer.toByteArray(), rcode) }
    }

    private fun resolve(domain: String, nsType: Int?): Pair<List<InetAddress>, Int> = try {
        val addresses = InetAddress.getAllByName(domain).toList()
        when (nsType) {
            DnsResolver.TYPE_A -> addresses.filterIsInstance<Inet4Address>()
            DnsResolver.TYPE_AAAA -> addresses.filterNot { it is Inet4Address }
            null -> addresses
            else -> emptyList()
        } to 0
    } catch (_: UnknownHostException) {
        emptyList<InetAddress>() to 3
    }
}
