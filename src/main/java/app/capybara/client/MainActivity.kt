/*
 * Connects Flutter to the VPN service through one method handler and one status stream handler,
 * each registered under two channel names. A connect call runs on a worker thread and writes the
 * config to a file. It keeps that file's path in pendingConfigPath and asks for VPN permission.
 * The service is started at once if permission is already held, otherwise from onActivityResult
 * once it is granted. Status reaches Flutter through the static sink. Any caller can push to it
 * with emitVpnStatus, and every reply and event is posted back to the main thread.
 */
package app.capybara.client

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {

    companion object {
        private const val TAG = "Capybara"

        private const val CHANNEL = "app.capybara.client/proxy"
        private const val STATUS_CHANNEL = "app.capybara.client/proxy_status"
        private const val LEGACY_CHANNEL = "app.capybara.client/v2ray"
        private const val LEGACY_STATUS_CHANNEL = "app.capybara.client/v2ray_status"
        private const val REQUEST_VPN_PERMISSION = 1
        /**
         * Replies and events to Flutter are posted through this main-thread handler, because the
         * connect and disconnect work runs on background threads.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Static, so code with no reference to the activity can push status. Both status channels
         * share one stream handler, so only the most recent listener is kept here.
         */
        @Volatile
        private var vpnStatusSink: EventChannel.EventSink? = null

        @JvmStatic
        fun emitVpnStatus(running: Boolean) {
            mainHandler.post {
                vpnStatusSink?.success(running)
            }
        }
    }

    /**
     * Carries the config path across the permission dialog, from connectProxy to the later
     * startVpnService.
     */
    private var pendingConfigPath: String? = null

    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)

        engine.plugins.add(AndroidChatwootPlugin())
        
        val handler = MethodChannel.MethodCallHandler { call, result ->
            handleProxyCall(call, result)
        }
        
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler(handler)
        
        // Legacy channel name shares the same handler.
        MethodChannel(engine.dartExecutor.binaryMessenger, LEGACY_CHANNEL)
            .setMethodCallHandler(handler)

        val statusHandler = object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                vpnStatusSink = events
                // Sends the current state at once, so a new listener does not wait for the next
                // change.
                events?.success(CapybaraVpnService.isVpnRunning)
            }

            override fun onCancel(arguments: Any?) {
                // Cancelling on either channel clears the sink, even if the other channel is still
                // listening.
                vpnStatusSink = null
            }
        }

        EventChannel(engine.dartExecutor.binaryMessenger, STATUS_CHANNEL)
            .setStreamHandler(statusHandler)
        EventChannel(engine.dartExecutor.binaryMessenger, LEGACY_STATUS_CHANNEL)
            .setStreamHandler(statusHandler)
    }

    private fun handleProxyCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> {
                val config = call.argument<String>("config")
                if (config == null) {
                    result.error("INVALID_ARGUMENT", "Config is null", null)
                    return
                }
                // Connecting writes the config file, so run it off the main thread
                Thread {
                    try {
                        // True means only that the config was written and the permission step
                        // began, not that the tunnel is up. False means the bridge classes are
                        // missing.
                        val connected = connectProxy(config)
                        mainHandler.post { result.success(connected) }
                    } catch (e: Exception) {
                        Log.e(TAG, "connect failed", e)
                        mainHandler.post { result.error("CONNECTION_ERROR", e.message, null) }
                    }
                }.start()
            }
            "disconnect" -> {
                Thread {
                    try {
                        disconnectProxy()
                        mainHandler.post { result.success(true) }
                    } catch (e: Exception) {
                        Log.e(TAG, "disconnect failed", e)
                        mainHandler.post { result.error("DISCONNECT_ERROR", e.message, null) }
                    }
                }.start()
            }
            "isConnected" -> result.success(CapybaraVpnService.isVpnRunning)
            else -> result.notImplemented()
        }
    }

    private fun connectProxy(config: String): Boolean {
        if (!SingboxLibboxRunner.isAvailable()) {
            Log.e(TAG, "sing-box libbox bridge is not bundled")
            return false
        }
        
        // Disconnect first if connected
        disconnectProxy()
        
        // Save config to file
        val configFile = File(filesDir, "sing-box-config.json")
        // Overwrites the same file on every connect. A write failure throws up to the worker
        // thread, which reports CONNECTION_ERROR.
        configFile.writeText(config)
        
        pendingConfigPath = configFile.absolutePath
        
        // Request VPN permission
        requestVpnPermission()
        
        return true
    }

    private fun disconnectProxy() {
        pendingConfigPath = null
        stopVpnService()
    }

    /**
     * prepare returns null when permission is already held. Otherwise the system dialog is shown
     * and the start waits for onActivityResult.
     */
    private fun requestVpnPermission() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, REQUEST_VPN_PERMISSION)
        } else {
            // Permission already granted
            startVpnService()
        }
    }

    private fun startVpnService() {
        val configPath = pendingConfigPath
        // Covers a disconnect that runs between the permission request and its result: the path is
        // then null and nothing is started.
        if (configPath.isNullOrEmpty()) {
            Log.e(TAG, "No sing-box config path available")
            return
        }

        try {
            val intent = Intent(this, CapybaraVpnService::class.java).apply {
                action = CapybaraVpnService.ACTION_START
                putExtra(CapybaraVpnService.EXTRA_CONFIG_PATH, configPath)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, intent)
            } else {
                startService(intent)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error starting VPN service", e)
        }
    }

    private fun stopVpnService() {
        try {
            val intent = Intent(this, CapybaraVpnService::class.java).apply {
                action = CapybaraVpnService.ACTION_STOP
            }
            // The PROXY_STOP action is delivered to the service first, and then the service itself
            // is stopped.
            startService(intent)
            stopService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping VPN service", e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // A denied or cancelled permission starts nothing, although connect has already replied
        // true.
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == Activity.RESULT_OK) {
            startVpnService()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen before super.onCreate
        val splashScreen = installSplashScreen()
        // A condition that is always false lets the splash screen go as soon as the first frame is
        // drawn.
        splashScreen.setKeepOnScreenCondition { false }
        
        // Black window background
        window.setBackgroundDrawableResource(android.R.color.black)
        
        super.onCreate(savedInstanceState)
        
        // Lay out behind the system bars; transparent status bar, black navigation bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.BLACK
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the VPN service when the activity is destroyed.
        disconnectProxy()
    }
}
