/*
 * Drives the chat widget through `Device`. Tests open it on the chat method channel, act as the
 * page with `page` steps, and read the printed replies from `output`. `openAuthenticatedWidget`
 * stays unanswered until the identity sync ends, so its answer is picked out of `output` with
 * `openReplies`. The bridge message parser and the sync session are also checked directly, one
 * input at a time. Each test gets its own `Device` and closes it afterwards.
 */
package app.capybara.client

import app.capybara.client.AndroidChatwootBridgeEvent.ContactConfirmation
import app.capybara.client.AndroidChatwootBridgeEvent.Loaded
import app.capybara.client.AndroidChatwootBridgeMessageParser.CHATWOOT_PREFIX
import app.capybara.client.AndroidChatwootBridgeMessageParser.NATIVE_PREFIX
import app.capybara.client.AndroidChatwootSyncAction.Failed
import app.capybara.client.AndroidChatwootSyncAction.InjectIdentity
import app.capybara.client.AndroidChatwootSyncAction.None
import app.capybara.client.AndroidChatwootSyncAction.RetryConfirmation
import app.capybara.client.AndroidChatwootSyncAction.Succeeded
import app.capybara.client.example.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val output = mutableListOf<String>()
    /**
     * Everything the device would print goes into `output`, which the tests filter.
     */
    private val device = Device { output.add(it) }

    /**
     * Closing runs the activity teardown, so a widget left open is closed and its pending answer
     * is printed before the next test.
     */
    @After
    fun leaveTheApp() = device.close()

    private val identity = mapOf("identifier" to "user-1", "name" to "Ada", "email" to "ada@example.com", "identifierHash" to "h1")

    /**
     * Returns the call's reply, or null while the open is still waiting on the sync. A pending
     * open therefore costs the two-second wait in `Device.call`. Passing null leaves the identity
     * out.
     */
    private fun open(identity: Map<String, Any>? = this.identity) =
        device.call(CHAT, "openAuthenticatedWidget", mapOf("widgetUrl" to URL, "identity" to identity))

    /**
     * Lists the answers of every open, in order, keeping only the text after the first `: `. For
     * example, `reply app.capybara.client/chatwoot openAuthenticatedWidget: true` gives `true`.
     */
    private fun openReplies() = output.filter { it.startsWith("reply $CHAT openAuthenticatedWidget") }.map { it.substringAfter(": ") }

    /**
     * Builds a contact confirmation with a name and an email present. It contains no whitespace,
     * so it passes through a `page` step as one word.
     */
    private fun confirmation(identifier: String = "user-1") =
        "$NATIVE_PREFIX{\"event\":\"contact-confirmation\",\"contact\":{\"identifier\":\"$identifier\",\"has_name\":true,\"has_email\":true}}"

    private fun lastScript() = shadowOf(device.webView()).lastEvaluatedJavascript

    /**
     * A confirmation that arrives before the `loaded` event changes nothing. `loaded` injects the
     * set-user message together with the confirmation fetch, which carries token `t1`. Only the
     * second confirmation answers the open with `true`, and the widget stays open after that
     * success.
     */
    @Test
    fun openSucceedsOnceTheContactIsConfirmed() {
        assertNull(open())
        assertEquals(URL, shadowOf(device.webView()).lastLoadedUrl)
        device.step("page ${confirmation()}")
        device.step("""page $CHATWOOT_PREFIX{"event":"loaded","config":{"authToken":"t1"}}""")
        assertTrue(lastScript().contains("""\"event\":\"set-user\"""") && lastScript().contains("""\"identifier_hash\":\"h1\""""))
        assertTrue(lastScript().contains("'X-Auth-Token':\"t1\""))
        assertEquals(emptyList<String>(), openReplies())
        device.step("page ${confirmation()}")
        assertEquals(listOf("true"), openReplies())
        assertNotNull(device.webView())
    }

    /**
     * These opens answer at once. A missing identity gives `invalid_arguments`. An identity
     * without an identifier gives `open_failed` with the thrown message, and no widget is shown.
     * An unknown method gives `not implemented`.
     */
    @Test
    fun openErrors() {
        assertEquals("error invalid_arguments Missing Chatwoot Activity, Widget URL, or identity", open(null))
        assertEquals("error open_failed Chatwoot identity has no identifier", open(mapOf("name" to "Ada")))
        assertNull(device.webView())
        assertEquals("not implemented", device.call(CHAT, "reopen"))
    }

    @Test
    fun setUserErrorFailsAndClosesTheDialog() {
        open()
        device.step("""page $CHATWOOT_PREFIX{"event":"error","errorType":"SET_USER_ERROR"}""")
        assertEquals(listOf("error identity_sync_failed Chatwoot identity sync failed"), openReplies())
        assertNull(device.webView())
    }

    /**
     * A confirmation for a different identifier schedules a retry one second later. The token
     * update that arrives first makes the retried script send `t2`. Looper time then passes the
     * 30-second sync timeout, which fails the open and closes the widget.
     */
    @Test
    fun mismatchedContactRetriesUntilTheTimeout() {
        open()
        device.step("""page $CHATWOOT_PREFIX{"event":"loaded","config":{"authToken":"t1"}}""")
        device.step("page ${confirmation("someone-else")}")
        device.step("""page $CHATWOOT_PREFIX{"event":"setAuthCookie","data":{"widgetAuthToken":"t2"}}""")
        device.step("wait 1")
        assertTrue(lastScript().startsWith("(function(){") && lastScript().contains("\"t2\""))
        device.step("wait 30")
        assertEquals(listOf("error identity_sync_failed Chatwoot identity sync failed"), openReplies())
        assertNull(device.webView())
    }

    /**
     * The first open is answered as closed, and the newer widget stays on screen.
     */
    @Test
    fun secondOpenReplacesTheFirst() {
        open()
        open()
        assertEquals(listOf("error identity_sync_failed Chatwoot widget was closed"), openReplies())
        assertNotNull(device.webView())
    }

    /**
     * `closeAuthenticatedWidget` replies `true` and answers the pending open as closed. The
     * `dismiss` step cancels the second dialog, and that dismissal answers the second open the
     * same way.
     */
    @Test
    fun closeAndDismissAnswerThePendingOpen() {
        open()
        assertEquals("true", device.call(CHAT, "closeAuthenticatedWidget"))
        open()
        device.step("dismiss")
        assertEquals(List(2) { "error identity_sync_failed Chatwoot widget was closed" }, openReplies())
        assertNull(device.webView())
    }

    /**
     * A picked URI reaches the page, and a cancelled pick gives null. A chooser still open when
     * the widget closes also gets null. That makes three results, in this order.
     */
    @Test
    fun fileChooserGoesThroughTheActivityResult() {
        open()
        device.step("file-chooser")
        device.step("file-chosen content://x/1")
        device.step("file-chooser")
        device.step("file-chosen cancel")
        device.step("file-chooser")
        device.step("call $CHAT closeAuthenticatedWidget")
        assertEquals(
            listOf("page file chooser got: [content://x/1]", "page file chooser got: null", "page file chooser got: null"),
            output.filter { it.startsWith("page file chooser") },
        )
    }

    @Test
    fun parserRules() {
        // The default origin has an upper-case scheme and a trailing slash and space, yet
        // `Loaded("t1")` is expected. So the origin check tolerates that form, and the token `" t1
        // "` is trimmed.
        fun parse(message: String?, open: Boolean = true, origin: String = "HTTPS://chat.example.com/ ") =
            AndroidChatwootBridgeMessageParser.parse(message, open, origin, "https://chat.example.com")
        val loaded = "$CHATWOOT_PREFIX{\"event\":\"loaded\",\"config\":{\"authToken\":\" t1 \"}}"
        assertEquals(Loaded("t1"), parse(loaded))
        assertNull(parse(loaded, open = false))
        assertNull(parse(loaded, origin = "https://evil.example.com"))
        // A token that is blank after trimming gives `Loaded(null)`.
        assertEquals(Loaded(null), parse("$CHATWOOT_PREFIX{\"event\":\"loaded\",\"config\":{\"authToken\":\"  \"}}"))
        assertEquals(ContactConfirmation("user-1", true, true), parse(confirmation()))
        // Each bad input is used as its own assertion message, so a failure names the input that
        // parsed.
        for (bad in listOf(
            "${CHATWOOT_PREFIX}not json",
            "$CHATWOOT_PREFIX[1]",
            "$CHATWOOT_PREFIX{\"event\":\"error\",\"errorType\":\"OTHER\"}",
            "$CHATWOOT_PREFIX{\"event\":\"setAuthCookie\",\"data\":{\"widgetAuthToken\":7}}",
            "$NATIVE_PREFIX{\"event\":\"contact-confirmation\",\"contact\":{\"identifier\":\"u\",\"has_name\":\"true\",\"has_email\":true}}",
            "$NATIVE_PREFIX{\"event\":\"contact-confirmation\",\"contact\":{\"identifier\":1,\"has_name\":true,\"has_email\":true}}",
            "other:{\"event\":\"loaded\"}",
            null,
        )) assertNull(bad, parse(bad))
    }

    @Test
    fun sessionRules() {
        // The session requires a name but not an email. Confirmations before the first `Loaded`
        // are ignored. The first `Loaded` injects the identity, and a later one does nothing. A
        // confirmation missing the required name asks for a retry. A missing email still succeeds.
        // After success, the timeout does nothing.
        val session = AndroidChatwootIdentitySyncSession(AndroidChatwootExpectedContact("user-1", requiresName = true, requiresEmail = false))
        assertEquals(None, session.handle(ContactConfirmation("user-1", true, true)))
        assertEquals(None, session.handle(AndroidChatwootBridgeEvent.ContactConfirmationUnavailable))
        assertEquals(InjectIdentity, session.handle(Loaded(null)))
        assertEquals(None, session.handle(Loaded("t1")))
        assertEquals(RetryConfirmation, session.handle(ContactConfirmation("user-1", false, true)))
        assertEquals(Succeeded, session.handle(ContactConfirmation("user-1", true, false)))
        assertEquals(None, session.timeout())
        // A set-user error fails the session even before `Loaded`, and a cancel after that failure
        // does nothing.
        val early = AndroidChatwootIdentitySyncSession(AndroidChatwootExpectedContact("u", false, false))
        assertEquals(Failed, early.handle(AndroidChatwootBridgeEvent.SetUserError))
        assertEquals(None, early.cancel())
    }

    private companion object {
        const val CHAT = "app.capybara.client/chatwoot"
        const val URL = "https://chat.example.com/widget?website_token=abc"
    }
}
