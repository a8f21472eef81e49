/*
 * The VPN status notification channel (API 26+): its id, the channel, its setup and a builder on it.
 */
package G

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object d_2 {
    private const val CHANNEL_ID = "capybara_vpn_status"

    fun o(): String = CHANNEL_ID

    fun c(name: String): NotificationChannel =
        NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)

    fun p(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }

    fun b(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)
}
