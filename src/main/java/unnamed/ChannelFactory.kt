/*
 * Makes the routine timer's notification channel. The timer's notification is low priority,
 * ongoing and alerts once, so its channel is quiet: low importance, no sound, vibration or badge.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager

import com.dalvivia.adhdflow.RoutineTimerService

object ChannelFactory {
    fun create(name: String) =
        NotificationChannel(RoutineTimerService.CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)

    fun configure(channel: NotificationChannel) {
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)
    }
}
