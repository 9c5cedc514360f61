/*
 * Promotes the routine timer to the foreground with the service type its manifest entry declares
 * (API 29 and later).
 */
package unnamed

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

import com.dalvivia.adhdflow.RoutineTimerService

object ForegroundCompat {
    fun startForeground(service: Service, notification: Notification) {
        service.startForeground(
            RoutineTimerService.NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }
}
