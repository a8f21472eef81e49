/*
 * Shows the chat widget in a dialog on the activity and syncs the user's identity into it. The
 * page's messages come in through a JavaScript interface with their origin, are parsed into bridge
 * events and handed to one AndroidChatwootIdentitySyncSession per open, whose actions are carried
 * out here: inject the identity, ask the page again for the contact, or answer the open. The open
 * is answered exactly once: Success when the contact is confirmed, Failure on a set-user error, a
 * timeout, or a close before success. The widget's file chooser goes through the host callbacks.
 */
package app.capybara.client

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

class AndroidChatwootDialogController(
    private val activity: Activity,
    private val launchFileChooser: (Intent, ValueCallback<Array<Uri>>) -> Boolean,
    private val cancelFileChooser: () -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var dialog: Dialog? = null
    private var webView: WebView? = null
    private var session: AndroidChatwootIdentitySyncSession? = null
    private var onResult: ((AndroidChatwootOpenResult) -> Unit)? = null
    private var identity: Map<*, *> = emptyMap<String, Any>()
    private var allowedOrigin = ""

    /**
     * The latest widget auth token, from Loaded or AuthTokenUpdated; the confirmation script reads
     * the contact with it.
     */
    private var authToken: String? = null
    private val timeout = Runnable { carryOut(session?.timeout() ?: AndroidChatwootSyncAction.None) }
    private val retryConfirmation = Runnable { runScript(confirmationScript()) }

    /**
     * Throws when the identity has no identifier, so the caller answers with its own error and no
     * sync starts.
     */
    fun open(
        widgetUrl: String,
        identity: Map<*, *>,
        onResult: (AndroidChatwootOpenResult) -> Unit,
    ) {
        val identifier = (identity["identifier"] as? String)?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("Chatwoot identity has no identifier")
        this.identity = identity
        this.onResult = onResult
        val uri = Uri.parse(widgetUrl)
        allowedOrigin = "${uri.scheme}://${uri.authority}"
        session = AndroidChatwootIdentitySyncSession(
            AndroidChatwootExpectedContact(
                identifier = identifier,
                requiresName = identity["name"] != null,
                requiresEmail = identity["email"] != null,
            ),
        )

        val view = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(PageBridge(), BRIDGE_NAME)
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // Forwards the page's window messages, with their origin, to the bridge.
                    view.evaluateJavascript(
                        "window.addEventListener('message',function(e){" +
                            "if(typeof e.data==='string'){$BRIDGE_NAME.postMessage(e.data,e.origin);}});",
                        null,
                    )
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean = launchFileChooser(fileChooserParams.createIntent(), filePathCallback)
            }
        }
        webView = view
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(view)
            setOnDismissListener { close() }
            show()
        }
        view.loadUrl(widgetUrl)
        mainHandler.postDelayed(timeout, SYNC_TIMEOUT_MS)
    }

    /** Cancels the sync (a pending open answers Failure), dismisses the dialog and its chooser. */
    fun close() {
        session?.let { carryOut(it.cancel()) }
        mainHandler.removeCallbacks(timeout)
        mainHandler.removeCallbacks(retryConfirmation)
        val shown = dialog
        dialog = null
        shown?.dismiss()
        webView?.destroy()
        webView = null
        cancelFileChooser()
    }

    private fun handleMessage(message: String?, sourceOrigin: String) {
        val event = AndroidChatwootBridgeMessageParser.parse(
            message,
            dialog?.isShowing == true,
            sourceOrigin,
            allowedOrigin,
        ) ?: return
        when (event) {
            is AndroidChatwootBridgeEvent.Loaded -> event.authToken?.let { authToken = it }
            is AndroidChatwootBridgeEvent.AuthTokenUpdated -> authToken = event.authToken
            else -> Unit
        }
        carryOut(session?.handle(event) ?: return)
    }

    private fun carryOut(action: AndroidChatwootSyncAction) {
        when (action) {
            AndroidChatwootSyncAction.None -> Unit
            AndroidChatwootSyncAction.InjectIdentity -> runScript(setUserScript() + confirmationScript())
            AndroidChatwootSyncAction.RetryConfirmation -> {
                mainHandler.removeCallbacks(retryConfirmation)
                mainHandler.postDelayed(retryConfirmation, RETRY_DELAY_MS)
            }
            AndroidChatwootSyncAction.Succeeded -> {
                mainHandler.removeCallbacks(timeout)
                answer(AndroidChatwootOpenResult.Success)
            }
            AndroidChatwootSyncAction.Failed -> {
                answer(AndroidChatwootOpenResult.Failure("Chatwoot identity sync failed"))
                close()
            }
            AndroidChatwootSyncAction.Cancelled ->
                answer(AndroidChatwootOpenResult.Failure("Chatwoot widget was closed"))
        }
    }

    private fun answer(result: AndroidChatwootOpenResult) {
        val callback = onResult ?: return
        onResult = null
        callback(result)
    }

    private fun runScript(script: String) {
        webView?.evaluateJavascript(script, null)
    }

    /** Posts the widget's set-user message with the identity. */
    private fun setUserScript(): String {
        val user = JSONObject()
            .put("name", identity["name"])
            .put("email", identity["email"])
            .put("identifier_hash", identity["identifierHash"])
        val payload = JSONObject()
            .put("event", "set-user")
            .put("identifier", identity["identifier"])
            .put("user", user)
        return "window.postMessage(${JSONObject.quote(AndroidChatwootBridgeMessageParser.CHATWOOT_PREFIX + payload)},'*');"
    }

    /** Reads the current contact with the widget auth token and posts what it found back. */
    private fun confirmationScript(): String =
        "(function(){var send=function(p){window.postMessage(" +
            "${JSONObject.quote(AndroidChatwootBridgeMessageParser.NATIVE_PREFIX)}+JSON.stringify(p),'*');};" +
            "fetch('/api/v1/widget/contact'+location.search,{headers:{'X-Auth-Token':${JSONObject.quote(authToken.orEmpty())}}})" +
            ".then(function(r){if(!r.ok){throw r.status;}return r.json();})" +
            ".then(function(c){send({event:'contact-confirmation',contact:" +
            "{identifier:c.identifier,has_name:!!c.name,has_email:!!c.email}});})" +
            ".catch(function(){send({event:'contact-confirmation-unavailable'});});})();"

    /** Called by the page on a WebView thread, so each message is handled on the main thread. */
    private inner class PageBridge {
        @JavascriptInterface
        fun postMessage(message: String?, origin: String) {
            mainHandler.post { handleMessage(message, origin) }
        }
    }

    private companion object {
        const val BRIDGE_NAME = "CapybaraChatwootBridge"
        const val SYNC_TIMEOUT_MS = 30_000L
        const val RETRY_DELAY_MS = 1_000L
    }
}
