/*
 * Connects a Flutter method channel to a native dialog controller that shows an authenticated chat
 * widget, and routes the widget's file chooser through the host activity's result callbacks.
 * Attaching to the engine installs the channel handler, and attaching to an activity registers
 * this object for activity results. The "openAuthenticatedWidget" call builds a new controller,
 * closes any existing one, and answers the Dart side once the controller reports success or
 * failure. At most one file chooser callback is pending at a time, and detaching from the engine
 * or the activity closes the controller and answers that callback with null.
 */
package app.capybara.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

class AndroidChatwootPlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware,
    ActivityResultListener {
    private var channel: MethodChannel? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var controller: AndroidChatwootDialogController? = null
    /**
     * Pending chooser callback. Every path that drops it first hands it either the parsed result
     * or null.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(
                binding.binaryMessenger,
                CHANNEL_NAME,
            )
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        closeController()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // A configuration change reuses the normal attach path, so the result listener is
        // registered again on the new binding.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        detachFromActivity()
    }

    override fun onDetachedFromActivity() {
        detachFromActivity()
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "openAuthenticatedWidget" -> openAuthenticatedWidget(call, result)
            "closeAuthenticatedWidget" -> {
                closeController()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        // Returning false leaves results with other request codes to other listeners.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return false
        }

        val callback = fileChooserCallback
        // The code matches but nothing is waiting, for example after a cancel, so the result is
        // still consumed without delivery.
        if (callback == null) {
            return true
        }

        // Cleared before delivery so the same callback cannot be answered twice.
        fileChooserCallback = null
        callback.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(resultCode, data),
        )
        return true
    }

    private fun openAuthenticatedWidget(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Safe casts turn missing or wrongly typed arguments into null, which leads to the
        // invalid_arguments error instead of an exception.
        val arguments = call.arguments as? Map<*, *>
        val widgetUrl = arguments?.get("widgetUrl") as? String
        val identity = arguments?.get("identity") as? Map<*, *>
        val activity = activityBinding?.activity

        if (widgetUrl == null || identity == null || activity == null) {
            result.error(
                "invalid_arguments",
                "Missing Chatwoot Activity, Widget URL, or identity",
                null,
            )
            return
        }

        val nextController =
            AndroidChatwootDialogController(
                activity = activity,
                launchFileChooser = ::launchFileChooser,
                cancelFileChooser = ::cancelFileChooser,
            )
        // Closing the old controller also cancels any pending file chooser it started.
        closeController()
        controller = nextController
        try {
            // The Dart result is answered inside this callback, not when open returns.
            nextController.open(widgetUrl, identity) { openResult ->
                when (openResult) {
                    AndroidChatwootOpenResult.Success -> result.success(true)
                    is AndroidChatwootOpenResult.Failure ->
                        result.error(
                            "identity_sync_failed",
                            openResult.message,
                            null,
                        )
                }

                // A failed open drops the reference only if no newer controller replaced it
                if (openResult is AndroidChatwootOpenResult.Failure &&
                    controller === nextController
                ) {
                    controller = null
                }
            }
        } catch (error: Exception) {
            // Only clear the field if a newer open has not already replaced this controller.
            if (controller === nextController) {
                controller = null
            }
            nextController.close()
            result.error("open_failed", error.message, null)
        }
    }

    private fun launchFileChooser(
        intent: Intent,
        callback: ValueCallback<Array<Uri>>,
    ): Boolean {
        val activity = activityBinding?.activity ?: return false
        // A chooser still pending from an earlier request is answered with null before it is
        // replaced.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = callback
        return try {
            activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
            true
        } catch (e: Exception) {
            // If the launch throws, the callback gets null right away and false tells the caller
            // no chooser is showing.
            fileChooserCallback = null
            callback.onReceiveValue(null)
            false
        }
    }

    private fun cancelFileChooser() {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
    }

    /**
     * Shared by configuration-change and final detach, so the controller is closed in both cases.
     */
    private fun detachFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        closeController()
    }

    private fun closeController() {
        controller?.close()
        controller = null
        cancelFileChooser()
    }

    private companion object {
        const val CHANNEL_NAME = "app.capybara.client/chatwoot"
        /**
         * Marks file chooser launches so onActivityResult can recognize their results.
         */
        const val FILE_CHOOSER_REQUEST_CODE = 42119
    }
}
