/*
 * Starts the routine timer as a foreground service (API 26 and later).
 */
package unnamed

import android.content.Context
import android.content.Intent

object ForegroundStarter {
    /**
     * Called before the timer's channel is made; a foreground start needs nothing set up beforehand
     * here, so it does nothing.
     */
    fun prepare() {}

    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
