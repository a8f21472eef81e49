/*
 * Runs the VPN as a foreground service that is driven by start and stop intents. ACTION_START
 * first shows an ongoing notification, then checks the config path and VPN permission and starts
 * SingboxLibboxRunner. A failure at any of these steps leaves the foreground and stops the
 * service. ACTION_STOP, onRevoke and onDestroy all end in stopVpn. isRunning belongs to the
 * instance, while the volatile companion fields current and isVpnRunning can be read from other
 * threads, and MainActivity.emitVpnStatus is called whenever the running state changes.
 */
package app.capybara.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.util.Log
import java.io.File

class CapybaraVpnService : VpnService() {
    /**
     * Set true only after the runner starts successfully, and cleared on every stop path;
     * onStartCommand reads it to decide whether to stay alive.
     */
    private var isRunning = false

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "capybara_vpn_status"
        private const val TAG = "Capybara"
        const val ACTION_START = "app.capybara.client.PROXY_START"
        const val ACTION_STOP = "app.capybara.client.PROXY_STOP"
        const val EXTRA_CONFIG_PATH = "app.capybara.client.EXTRA_SING_BOX_CONFIG"
        /**
         * Set in onCreate and cleared in onDestroy only while it still points to this instance, so
         * a newer instance's reference is kept.
         */
        @Volatile
        var current: CapybaraVpnService? = null
            private set
        @Volatile
        var isVpnRunning = false
    }

    /**
     * Returns false instead of throwing so that onStartCommand can stop the service; the
     * notification channel is created only on API 26 and above.
     */
    private fun enterForeground(): Boolean {
        return try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.vpn_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.setShowBadge(false)
                notificationManager.createNotificationChannel(channel)
            }

            // NEW_TASK is needed because the activity is launched from outside an activity, and
            // SINGLE_TOP reuses an instance that is already on top.
            val openAppIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // IMMUTABLE keeps the wrapped intent from being altered, and UPDATE_CURRENT refreshes
            // an existing matching PendingIntent rather than creating a second one.
            val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getActivity(this, 0, openAppIntent, pendingIntentFlags)

            val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
            }

            val notification = notificationBuilder
                .setSmallIcon(R.drawable.ic_vpn_notification)
                .setContentTitle(getString(R.string.vpn_notification_title))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                )
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            true
        } catch (error: Exception) {
            Log.e(TAG, "Failed to enter foreground", error)
            false
        }
    }

    private fun leaveForeground() {
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification; a failure here is only logged.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (error: Exception) {
            Log.w(TAG, "Failed to leave foreground", error)
        }
    }

    /**
     * The checks run in a fixed order: a non-empty path, an existing regular file, then VPN
     * permission. Each early return leaves isRunning false, which makes onStartCommand leave the
     * foreground and stop.
     */
    private fun startVpn(configPath: String?) {
        if (configPath.isNullOrEmpty()) {
            Log.e(TAG, "Missing sing-box config path")
            return
        }
        if (!File(configPath).isFile) {
            Log.e(TAG, "sing-box config file does not exist: $configPath")
            return
        }
        // A running instance is stopped before the checks below, so a restart with missing
        // permission leaves the VPN off, and the app is told so.
        if (isRunning) {
            isRunning = false
            isVpnRunning = false
            MainActivity.emitVpnStatus(false)
            SingboxLibboxRunner.stop()
        }
        // prepare returns a consent Intent while the user has not approved VPN use, and a service
        // cannot show that Intent itself.
        if (prepare(this) != null) {
            Log.e(TAG, "VPN permission not granted")
            return
        }
        if (!SingboxLibboxRunner.start(applicationContext, configPath)) {
            isRunning = false
            isVpnRunning = false
            MainActivity.emitVpnStatus(false)
            leaveForeground()
            stopSelf()
            return
        }
        isRunning = true
        isVpnRunning = true
        MainActivity.emitVpnStatus(true)
        Log.d(TAG, "sing-box VPN service started")
    }

    private fun stopVpn() {
        // The runner's own state is checked too, so a runner left running while this instance's
        // flag is false still gets stopped.
        if (!isRunning && !SingboxLibboxRunner.isRunning()) {
            leaveForeground()
            return
        }
        isRunning = false
        isVpnRunning = false
        MainActivity.emitVpnStatus(false)
        SingboxLibboxRunner.stop()
        // Passing null clears any underlying networks set on this VPN.
        setUnderlyingNetworks(null)
        leaveForeground()
        stopSelf()
        Log.d(TAG, "sing-box VPN service stopped")
    }

    override fun onCreate() {
        super.onCreate()
        current = this
    }

    override fun onDestroy() {
        super.onDestroy()
        stopVpn()
        if (current === this) {
            current = null
        }
    }

    override fun onRevoke() {
        stopVpn()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing, and START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        when (intent?.action) {
            ACTION_START -> {
                if (!enterForeground()) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                startVpn(intent.getStringExtra(EXTRA_CONFIG_PATH))
                if (!isRunning) {
                    leaveForeground()
                    stopSelf()
                }
            }
            ACTION_STOP -> stopVpn()
        }
        return START_NOT_STICKY
    }
}
