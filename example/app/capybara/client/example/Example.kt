/*
 * The example: runs the app under Robolectric from MainActivity and plays the Dart side's and the
 * system's part from a steps file, one step a line (see the README). After each step it lets the
 * main thread run, hands the service starts and stops that the app asked for to the service as the
 * system would, and prints the app's log lines and what the stand-ins were handed.
 */
package app.capybara.client.example

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.capybara.client.CapybaraVpnService
import app.capybara.client.MainActivity
import app.capybara.client.stubs.ShadowTunBuilder
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.ExchangeContext
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.Collections
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

/**
 * Takes exactly one argument, the path of the steps file, and `single()` throws on none or
 * several. The path goes through a system property because JUnit builds `ExampleRun` itself and
 * passes it nothing. The traces of any failures are printed, and the exit code is 1 unless every
 * test passed.
 */
fun main(args: Array<String>) {
    System.setProperty("capybara.steps", args.single())
    val result = JUnitCore().run(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Robolectric provides the Android framework that `Device` drives. The test reads the file one
 * line at a time and skips blank lines and lines that start with `#`. It echoes each remaining
 * line after `> ` and hands it to `step` trimmed. At the end it closes the device, so teardown
 * logs and service stops are printed too.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val device = Device(::println)
        File(System.getProperty("capybara.steps")).forEachLine { line ->
            if (line.isNotBlank() && !line.startsWith("#")) {
                println("> $line")
                device.step(line.trim())
            }
        }
        device.close()
    }
}

/** The phone around the app: the Dart side, the user, the system and the widget page. */
class Device(private val out: (String) -> Unit) {
    /**
     * `setup()` takes the activity through create, start and resume, so the Flutter engine and its
     * channel handlers exist before the first step.
     */
    private val activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = activityController.get()
    /**
     * Steps reach the app's handlers through this messenger, looked up by channel name.
     */
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val application = shadowOf(activity.application)
    private val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
    /**
     * Holds the one running service, or null when none runs. A new start after a destroy builds a
     * fresh controller.
     */
    private var service: ServiceController<CapybaraVpnService>? = null
    /**
     * Counts starts over the whole device lifetime and is never reset, so each `onStartCommand`
     * gets a new id (1, 2, 3, …).
     */
    private var startId = 0
    /**
     * Holds stop requests taken from the application but not yet matched to a start.
     * `deliverServices` empties it on every pass.
     */
    private val pendingStops = mutableListOf<Intent>()
    /**
     * Records each callback the app has registered, so it is told about `network` only once.
     */
    private val notifiedCallbacks = mutableSetOf<ConnectivityManager.NetworkCallback>()
    /**
     * Counts the `ShadowLog` entries already looked at, printed or filtered out, so each settle
     * prints only newer ones.
     */
    private var logsShown = 0
    /**
     * Holds the widget view, URL and script last printed. `settle` reports only when one of them
     * changes.
     */
    private var shownView: WebView? = null
    private var shownUrl: String? = null
    private var shownScript: String? = null

    /** The one usable network: internet, not restricted, not a VPN, on a real interface here. */
    val network: Network = ShadowNetwork.newInstance(100)
    /**
     * Built once and used twice: it is set on the connectivity shadow and handed to each new
     * network callback, so both report the same capabilities.
     */
    private val capabilities = ShadowNetworkCapabilities.newInstance().also {
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
        ).forEach(shadowOf(it)::addCapability)
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    init {
        ShadowTunBuilder.reset()
        // Consent is not held until the user allows it.
        ShadowVpnService.setPrepareResult(CONSENT)
        // `false` sorts before `true`, so a non-loopback interface of the host comes first.
        // Loopback is used only if it is the sole interface. The name becomes the network's
        // interface name.
        val networkInterface = Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            .sortedBy { it.isLoopback }.first()
        // Removes the networks Robolectric starts with, so `network` is the only one the app can
        // find.
        connectivity.clearAllNetworks()
        connectivity.addNetwork(
            network,
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )
        connectivity.setNetworkCapabilities(network, capabilities)
        connectivity.setLinkProperties(network, LinkProperties().apply { interfaceName = networkInterface.name })
        // Flushes what the activity did while starting, including logs, service starts and
        // callbacks, before the first step runs.
        settle()
    }

    /**
     * Splits into at most four words, so the last word of `call` keeps its inner spaces. For
     * example, `call ch m {"a": 1}` gives `call`, `ch`, `m`, `{"a": 1}`. A `page` message must
     * contain no whitespace, and its optional next word is the origin. A step with missing words
     * throws. `listen`, `cancel` and `revoke` do nothing when there is no handler or service.
     * `wait 1.5` advances the main looper by 1500 ms. Every step ends with `settle`.
     */
    fun step(line: String) {
        val words = line.split(Regex("\\s+"), limit = 4)
        when (words[0]) {
            "listen" -> messenger.streamHandlers[words[1]]?.onListen(null, sink(words[1]))
            "cancel" -> messenger.streamHandlers[words[1]]?.onCancel(null)
            "call" -> call(words[1], words[2], words.getOrNull(3)?.let { plain(JSONTokener(it).nextValue()) })
            "vpn-consent" -> consent(words[1] == "allow")
            "revoke" -> service?.get()?.onRevoke()
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((words[1].toDouble() * 1000).toLong()))
            "dns" -> out(dns(words[1], words[2], words.getOrNull(3) ?: "ip"))
            "page" -> page(words[1], words.getOrNull(2))
            "dismiss" -> ShadowDialog.getLatestDialog()?.cancel()
            "file-chooser" -> fileChooser()
            "file-chosen" -> fileChosen(words[1])
            else -> out("unknown step: ${words[0]}")
        }
        settle()
    }

    /** The user leaves the app: the activity is destroyed, and what it stops goes. */
    fun close() {
        // Takes the activity through pause, stop and destroy in that order, then settles so the
        // resulting stops and logs are delivered.
        activityController.pause().stop().destroy()
        settle()
    }

    /** A method call as the Dart side makes it; the reply is printed when the app gives it. */
    fun call(channel: String, method: String, arguments: Any? = null): String? {
        var reply: String? = null
        // `null.also` prints the message and still returns null.
        val handler = messenger.methodHandlers[channel] ?: return null.also { out("no handler on $channel") }
        handler.onMethodCall(
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                // The string template turns a `true` result into `"true"` and a null result into
                // `"null"`.
                override fun success(result: Any?) = reply("$result")

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply("error $errorCode $errorMessage")

                override fun notImplemented() = reply("not implemented")

                private fun reply(text: String) {
                    reply = text
                    out("reply $channel $method: $text")
                }
            },
        )
        val deadline = System.currentTimeMillis() + 2_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        settle()
        return reply
    }

    fun sink(channel: String) = object : EventChannel.EventSink {
        override fun success(event: Any?) = out("event $channel: $event")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            out("event $channel: error $errorCode $errorMessage")

        override fun endOfStream() = out("event $channel: end")
    }

    /**
     * Allowing clears the prepare result, so later consent checks find consent held, while denying
     * leaves the consent intent in place. A result is delivered only if the next activity started
     * for a result is the consent dialog. Otherwise only the prepare result changes.
     */
    fun consent(allow: Boolean) {
        if (allow) ShadowVpnService.setPrepareResult(null)
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        if (request?.intent?.component == CONSENT.component) {
            // Reading this property takes the request off the queue, so a later `file-chosen` step
            // does not find it.
            shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
    }

    fun dns(kind: String, name: String, networkName: String): String {
        val server = CommandServer.current ?: return "dns: the engine is not running"
        val context = if (kind == "exchange") server.exchange(name) else server.lookup(networkName, name)
        return "dns $kind $name${if (kind == "lookup") " $networkName" else ""}: " + describe(context)
    }

    fun page(message: String, origin: String? = null) {
        val view = webView() ?: return out("page: no widget is open")
        val bridge = shadowOf(view).getJavascriptInterface("CapybaraChatwootBridge")
        val url = Uri.parse(shadowOf(view).lastLoadedUrl)
        bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, message, origin ?: "${url.scheme}://${url.authority}")
    }

    /**
     * Calls the installed `WebChromeClient` the way a page's file input would, with fixed
     * parameters whose intent asks for any openable content. It prints the boolean the client
     * returns. The callback prints the URIs it is handed, or null.
     */
    fun fileChooser() {
        val view = webView() ?: return out("file-chooser: no widget is open")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN

            override fun getAcceptTypes() = arrayOf("*/*")

            override fun isCaptureEnabled() = false

            override fun getTitle(): CharSequence? = null

            override fun getFilenameHint(): String? = null

            override fun createIntent() =
                Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        }
        val callback = ValueCallback<Array<Uri>> { out("page file chooser got: ${it?.toList()}") }
        out("file chooser shown: ${shadowOf(view).webChromeClient.onShowFileChooser(view, callback, params)}")
    }

    /**
     * Takes the next activity started for a result. `cancel` returns `RESULT_CANCELED` with no
     * data. Any other word is parsed as a URI and returned with `RESULT_OK`.
     */
    fun fileChosen(choice: String) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return out("file-chosen: no chooser")
        val data = if (choice == "cancel") null else Intent().setData(Uri.parse(choice))
        shadowOf(activity).receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /**
     * Looks only at the latest dialog, and only while it is showing, so a dismissed widget gives
     * null.
     */
    fun webView(): WebView? = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView?.let(::findWebView)

    /**
     * Searches depth-first in child order and returns the first `WebView` it meets.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /** Runs the main thread and the system's side until nothing is left to do, and prints it. */
    fun settle() {
        // Runs three rounds because each part can create work for the others. Idling can start
        // services, a started service can register network callbacks, and callbacks can post more
        // work to the main thread.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            deliverServices()
            // `add` returns true only the first time a callback is seen, so each callback gets
            // `onAvailable` and `onCapabilitiesChanged` once.
            connectivity.networkCallbacks.filter(notifiedCallbacks::add).forEach {
                it.onAvailable(network)
                it.onCapabilitiesChanged(network, capabilities)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        val logs = ShadowLog.getLogs()
        logs.drop(logsShown).filter { it.tag in TAGS }.forEach {
            out("log ${it.tag}: ${it.msg}" + (it.throwable?.let { error -> " ($error)" } ?: ""))
        }
        // Counts every entry, printed or filtered out, so the next settle starts after all of
        // them.
        logsShown = logs.size
        val view = webView() ?: return
        val url = shadowOf(view).lastLoadedUrl
        // A new view or URL is reported once, and `onPageFinished` is called on it directly. That
        // runs the controller's message-forwarding script in the same settle, and the check below
        // then prints it.
        if (view !== shownView || url != shownUrl) {
            shownView = view
            shownUrl = url
            out("widget loaded $url")
            shadowOf(view).webViewClient.onPageFinished(view, url)
        }
        // Only the most recent script is visible. Several scripts run between two settles show up
        // as the last one alone.
        val script = shadowOf(view).lastEvaluatedJavascript
        if (script != null && script != shownScript) {
            shownScript = script
            out("widget ran script: $script")
        }
    }

    /**
     * As the system: each start goes to the service (created when there is none), a stop that
     * names the intent just started follows that start, and a service that stopped is destroyed.
     */
    private fun deliverServices() {
        while (true) {
            // Stop requests made before the next start are collected first, so a stop-then-start
            // order stays visible.
            generateSequence { application.nextStoppedService }.toCollection(pendingStops)
            val intent = application.nextStartedService ?: break
            // The first start builds and creates the service with that intent. Later starts reuse
            // the running instance.
            val controller = service ?: Robolectric.buildService(CapybaraVpnService::class.java, intent).create()
            service = controller
            controller.get().onStartCommand(intent, 0, ++startId)
            generateSequence { application.nextStoppedService }.toCollection(pendingStops)
            // `filterEquals` compares action, data, type, component and categories but not extras.
            // So `startService(A)` followed by `stopService(A)` within one idle makes the stop end
            // that start, and the service is destroyed.
            if (pendingStops.firstOrNull()?.filterEquals(intent) == true) {
                pendingStops.removeAt(0)
                destroyService()
            } else if (shadowOf(controller.get()).isStoppedBySelf) {
                destroyService()
            }
        }
        // A stop left over after all starts are delivered destroys the running service, if there
        // is one.
        if (pendingStops.isNotEmpty()) destroyService()
        pendingStops.clear()
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) destroyService()
    }

    /**
     * The field is cleared before `destroy`, so a start delivered afterwards builds a new
     * controller.
     */
    private fun destroyService() {
        val controller = service ?: return
        service = null
        controller.destroy()
        out("service destroyed")
    }

    /**
     * Reports the first field that is set, in this order: `errno`, then `rcode`, then the raw
     * answer, then addresses. Addresses arrive separated by newlines and print as a list, or as
     * `null` when none are set.
     */
    private fun describe(context: ExchangeContext): String = when {
        context.errno != null -> "errno ${context.errno}"
        context.rcode != null -> "rcode ${context.rcode}"
        context.answer != null -> "answer " + records(context.answer!!)
        else -> "addresses ${context.addresses?.split("\n")}"
    }

    /** The rcode and the address records of a DNS answer message. */
    private fun records(message: ByteArray): String {
        fun u8(at: Int) = message[at].toInt() and 0xff
        fun u16(at: Int) = (u8(at) shl 8) or u8(at + 1)
        fun skipName(from: Int): Int {
            var at = from
            while (u8(at) != 0) {
                if (u8(at) >= 0xc0) return at + 2
                at += u8(at) + 1
            }
            return at + 1
        }
        var at = skipName(12) + 4
        val records = List(u16(6)) {
            at = skipName(at)
            val type = u16(at)
            val length = u16(at + 8)
            val data = message.copyOfRange(at + 10, at + 10 + length)
            at += 10 + length
            if (type == 1 || type == 28) InetAddress.getByAddress(data).hostAddress else "type $type"
        }
        return "rcode ${u8(3) and 0xf} records $records"
    }

    companion object {
        /**
         * `consent` compares the next started activity with this component. The same intent is the
         * prepare result that means consent is not held.
         */
        val CONSENT: Intent = Intent().setComponent(ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))
        /**
         * Only log entries with these tags are printed.
         */
        private val TAGS = setOf("Capybara", "libbox", "tun")

        /** JSON as the Dart side's codec gives it: maps, lists and plain values. */
        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> List(value.length()) { plain(value.get(it)) }
            // Nested objects become maps and arrays become lists, with JSON null as Kotlin null.
            // For example, `[1,{"a":null}]` becomes `[1, {a=null}]`, while numbers keep whatever
            // type the tokener gives them.
            JSONObject.NULL -> null
            else -> value
        }
    }
}
