/*
 * Answers libbox local DNS requests through Android's current default network. lookup turns a
 * domain into newline-joined address text, using DnsResolver on API 29 and above and
 * Network.getAllByName below that. exchange forwards a raw DNS message and works only on API 29
 * and above, which raw() reports to libbox. Both block the calling thread with runBlocking until a
 * resolver callback resumes the coroutine. Answers, rcodes and errno values are written to the
 * ExchangeContext, and that context's cancel hook is wired to a CancellationSignal.
 */
package app.capybara.client

import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import android.system.ErrnoException
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

class AndroidLocalDnsTransport(
    private val defaultNetworkProvider: () -> Network?,
    private val executor: Executor
) : LocalDNSTransport {
    /**
     * Throws IllegalStateException through error() when the provider returns null, so no query is
     * started without a default network.
     */
    private fun defaultNetwork(): Network {
        return defaultNetworkProvider() ?: error("missing Android default network")
    }

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        // Read before runBlocking, so a missing network throws straight to the caller.
        val defaultNetwork = defaultNetwork()
        runBlocking {
            // Android Q is the first level with DnsResolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                lookupWithDnsResolver(ctx, defaultNetwork, network, domain)
            } else {
                lookupWithNetwork(ctx, defaultNetwork, domain)
            }
        }
    }

    /**
     * Suspends until exactly one of onAnswer or onError resumes the continuation, which makes
     * lookup return only after the context has been filled.
     */
    private suspend fun lookupWithDnsResolver(
        context: ExchangeContext,
        network: Network,
        networkName: String,
        domain: String
    ): Unit = suspendCoroutine { continuation ->
        val cancellationSignal = CancellationSignal()
        // A cancel from libbox cancels the signal that is handed to the query below.
        context.onCancel(cancellationSignal::cancel)
        // The query type comes from the last character of the network name: a name ending in "4"
        // gives TYPE_A, one ending in "6" gives TYPE_AAAA, and any other ending leaves qType null.
        val qType = when {
            networkName.endsWith("4") -> DnsResolver.TYPE_A
            networkName.endsWith("6") -> DnsResolver.TYPE_AAAA
            else -> null
        }
        val callback = object : DnsResolver.Callback<Collection<InetAddress>> {
            override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                if (rcode == 0) {
                    context.success(
                        answer.mapNotNull { it.hostAddress }.joinToString("\n")
                    )
                } else {
                    context.errorCode(rcode)
                }
                continuation.resume(Unit)
            }

            override fun onError(error: DnsResolver.DnsException) {
                // Only a cause of ErrnoException is reported to the context; any other error is
                // rethrown out of runBlocking to lookup's caller.
                if (!error.toExchangeContext(context)) {
                    continuation.resumeWithException(error)
                    return
                }
                continuation.resume(Unit)
            }
        }
        val resolver = DnsResolver.getInstance()
        // A null qType selects the call without a type argument, and otherwise qType is passed
        // along.
        if (qType == null) {
            resolver.query(
                network,
                domain,
                DnsResolver.FLAG_EMPTY,
                executor,
                cancellationSignal,
                callback
            )
        } else {
            resolver.query(
                network,
                domain,
                qType,
                DnsResolver.FLAG_EMPTY,
                executor,
                cancellationSignal,
                callback
            )
        }
    }

    /**
     * Pre-Q path: it blocks directly, cannot be cancelled, and ignores the network name, so no
     * A/AAAA filtering is applied.
     */
    private fun lookupWithNetwork(
        context: ExchangeContext,
        network: Network,
        domain: String
    ) {
        try {
            val rawAddresses = network.getAllByName(domain)
            context.success(rawAddresses.mapNotNull { it.hostAddress }.joinToString("\n"))
        } catch (error: UnknownHostException) {
            // Only UnknownHostException is mapped to NXDOMAIN; other exceptions propagate to the
            // caller.
            context.errorCode(RCODE_NXDOMAIN)
        }
    }

    /**
     * Sends the raw DNS message bytes and returns the raw answer bytes through rawSuccess, using
     * the same cancel and error handling as lookupWithDnsResolver.
     */
    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        val network = defaultNetwork()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runBlocking {
                suspendCoroutine<Unit> { continuation ->
                    val cancellationSignal = CancellationSignal()
                    ctx.onCancel(cancellationSignal::cancel)
                    DnsResolver.getInstance().rawQuery(
                        network,
                        message,
                        DnsResolver.FLAG_EMPTY,
                        executor, cancellationSignal,
                        object : DnsResolver.Callback<ByteArray> {
                            override fun onAnswer(answer: ByteArray, rcode: Int) {
                                if (rcode == 0) {
                                    ctx.rawSuccess(answer)
                                } else {
                                    ctx.errorCode(rcode)
                                }
                                continuation.resume(Unit)
                            }

                            override fun onError(error: DnsResolver.DnsException) {
                                if (!error.toExchangeContext(ctx)) {
                                    continuation.resumeWithException(error)
                                    return
                                }
                                continuation.resume(Unit)
                            }
                        }
                    )
                }
            }
        } else {
            // Callers are expected to check raw() first, because below Q this path always throws.
            throw UnsupportedOperationException("raw local DNS requires Android Q+")
        }
    }

    override fun raw(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Returns true when the error was reported as an errno, and false when the caller must fail
     * the continuation instead.
     */
    private fun DnsResolver.DnsException.toExchangeContext(context: ExchangeContext): Boolean {
        when (val cause = cause) {
            is ErrnoException -> {
                context.errnoCode(cause.errno)
                return true
            }
        }
        return false
    }

    private companion object {
        /**
         * DNS response code for a name that does not exist.
         */
        const val RCODE_NXDOMAIN = 3
    }
}
