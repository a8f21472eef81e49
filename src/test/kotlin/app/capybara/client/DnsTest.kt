/*
 * Checks the DNS queries that the running engine's `CommandServer` answers once the proxy is
 * connected with a tun inbound. They cover lookup by network name, raw message exchange and
 * NXDOMAIN. Resolver errors come from a replacement `DnsResolver` that fails every query with a
 * chosen cause. A transport with no network must refuse to start a query.
 */
package app.capybara.client

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import android.system.ErrnoException
import android.system.OsConstants
import app.capybara.client.example.Device
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.ExchangeContext
import java.net.InetAddress
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DnsTest {
    private val output = mutableListOf<String>()
    private val device = Device { output.add(it) }

    @Before
    fun connect() {
        // Consent is granted before `connect`, so the VPN can start without waiting on the consent
        // dialog.
        device.consent(true)
        device.call(
            "app.capybara.client/proxy",
            "connect",
            mapOf("config" to """{"inbounds":[{"type":"tun","address":["172.19.0.1/30"],"auto_route":true}],"route":{"auto_detect_interface":true}}"""),
        )
    }

    @After
    fun leaveTheApp() = device.close()

    /**
     * Non-null only while the engine runs. The `!!` fails a test that runs without it.
     */
    private val server get() = CommandServer.current!!

    @Test
    fun lookupByNetworkName() {
        assertEquals("127.0.0.1", server.lookup("ip4", "localhost").addresses)
        assertEquals("0:0:0:0:0:0:0:1", server.lookup("ip6", "::1").addresses)
        assertEquals("", server.lookup("ip6", "127.0.0.1").addresses)
        assertEquals(InetAddress.getAllByName("localhost").joinToString("\n") { it.hostAddress!! }, server.lookup("ip", "localhost").addresses)
    }

    @Test
    fun exchangeAnswersTheQuestion() {
        val answer = server.exchange("localhost").answer!!
        // No error, one answer record, ending in 127.0.0.1.
        assertEquals(0, answer[3].toInt() and 0xf)
        assertEquals(1, answer[7].toInt())
        assertEquals(listOf<Byte>(127, 0, 0, 1), answer.takeLast(4))
    }

    @Test
    fun unknownNameGivesNxdomain() {
        // Rcode 3 means the name does not exist. Both the lookup path and the exchange path report
        // it the same way.
        assertEquals(3, server.lookup("ip4", "no-such-name.invalid").rcode)
        assertEquals(3, server.exchange("no-such-name.invalid").rcode)
    }

    @Test
    @Config(shadows = [FailingResolver::class])
    fun resolverErrors() {
        // An `ErrnoException` cause shows up as `errno`, and no addresses are set. Any other cause
        // makes `lookup` throw a `DnsException` that carries that same cause object.
        FailingResolver.cause = ErrnoException("query", OsConstants.ETIMEDOUT)
        val context = server.lookup("ip4", "localhost")
        assertEquals(OsConstants.ETIMEDOUT, context.errno)
        assertNull(context.addresses)
        assertEquals(OsConstants.ETIMEDOUT, server.exchange("localhost").errno)
        FailingResolver.cause = IllegalStateException("resolver gone")
        val thrown = assertThrows(DnsResolver.DnsException::class.java) { server.lookup("ip", "localhost") }
        assertSame(FailingResolver.cause, thrown.cause)
    }

    @Test
    fun noNetworkStartsNoQuery() {
        var queried = false
        // The first lambda supplies no network, and the second records whether a query started.
        // Both calls must throw before any query starts.
        val transport = AndroidLocalDnsTransport({ null }, { queried = true })
        assertThrows(IllegalStateException::class.java) { transport.lookup(ExchangeContext(), "ip4", "localhost") }
        assertThrows(IllegalStateException::class.java) { transport.exchange(ExchangeContext(), ByteArray(12)) }
        assertTrue(!queried)
    }

    /**
     * A system resolver whose every query ends in an error with the given cause; its own instance,
     * since the shared one keeps the shadow it was made with.
     */
    @Implements(DnsResolver::class)
    class FailingResolver {
        /**
         * Each query overload ends in `fail`, so lookups, typed queries and raw queries all report
         * the same error.
         */
        @Implementation
        fun query(
            network: Network,
            domain: String,
            nsType: Int,
            flags: Int,
            executor: Executor,
            cancellationSignal: CancellationSignal?,
            callback: DnsResolver.Callback<*>,
        ) = fail(executor, callback)

        @Implementation
        fun query(
            network: Network,
            domain: String,
            flags: Int,
            executor: Executor,
            cancellationSignal: CancellationSignal?,
            callback: DnsResolver.Callback<*>,
        ) = fail(executor, callback)

        @Implementation
        fun rawQuery(
            network: Network,
            query: ByteArray,
            flags: Int,
            executor: Executor,
            cancellationSignal: CancellationSignal?,
            callback: DnsResolver.Callback<*>,
        ) = fail(executor, callback)

        /**
         * The error is delivered on the caller's executor, as `ERROR_SYSTEM` wrapping whatever
         * `cause` holds at that moment.
         */
        private fun fail(executor: Executor, callback: DnsResolver.Callback<*>) =
            executor.execute { callback.onError(DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, cause)) }

        companion object {
            /**
             * Shared by every instance and set by the test before each query it expects to fail.
             */
            var cause: Throwable? = null

            @JvmStatic
            @Implementation
            fun getInstance(): DnsResolver = ReflectionHelpers.callConstructor(DnsResolver::class.java)
        }
    }
}
