/*
 * Runs a foreground timer for routines, focus sprints and focus marathons, and keeps a shared
 * SharedPreferences record of the timer in step with the app's UI. Callers use the companion's
 * start, update and stop helpers, which pack state into intents that onStartCommand unpacks into
 * the cur* and base* fields. While the timer runs, a one-second ticker on the main looper works
 * out live remaining and overtime seconds from wall-clock anchors and refreshes the notification.
 * When the app is in the background, the ticker also advances steps or phases itself. Every state
 * change bumps actionRevision, persists through persistSsotState and broadcasts
 * ACTION_TIMER_STATE_CHANGED, and commands carrying an older nonzero revision are ignored.
 */
package com.dalvivia.adhdflow

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import java.util.ArrayList
import java.util.Locale
import kotlin.math.max

/**
 * Holds one active session at a time. All state lives in instance fields changed by onStartCommand
 * and the ticker, and both run on the main thread, so no locking is used.
 */
class RoutineTimerService : Service() {

    /**
     * Seconds left as of curLastUpdatedEpochMs; the field below holds overtime on the same basis.
     * While paused these are the shown values. While running they only seed
     * recomputeWallClockAnchors.
     */
    private var baseRemainingSeconds = 0
    private var baseOvertimeSeconds = 0
    private var curLastUpdatedEpochMs = 0L
    /**
     * Wall-clock instant the countdown reaches zero. It is 0 when paused or when a routine is
     * counting overtime.
     */
    private var curEndEpochMs = 0L
    /**
     * Set so that now minus this value equals the elapsed routine overtime. It is 0 when there is
     * no overtime or the session is paused.
     */
    private var curOvertimeStartEpochMs = 0L

    private var curSessionType: String = "routine" // routine | focus_sprint | focus_marathon
    private var curSessionId: String = ""
    private var curRoutineName: String = "Routine"
    private var curStepTitle: String = "Active Step"
    private var curStepIndex: Int = 0
    private var curTotalSteps: Int = 1
    /**
     * Current step or phase length. ADD_MIN raises it by 60, and marathon phase changes replace it
     * with the configured phase length.
     */
    private var curTargetDurationSeconds: Int = 60
    private var curBonusSeconds: Int = 0
    private var curIsPaused: Boolean = false
    private var curIsOvertime: Boolean = false
    private var curAutoPlay: Boolean = false
    private var curPhase: String = "routine_step" // routine_step | focus | shortBreak | coolDown
    /**
     * Counter shared with the app through the stored record. Each local change increments it, and
     * incoming commands with a lower nonzero value are treated as stale.
     */
    private var curActionRevision: Long = 0L

    // Marathon config metadata
    private var marathonFocusSeconds: Int = 25 * 60
    private var marathonBreakSeconds: Int = 5 * 60
    private var marathonCoolDownSeconds: Int = 11 * 60
    private var marathonFocusTitle: String = "FOCUS MARATHON (FOCUS)"
    private var marathonBreakTitle: String = "FOCUS MARATHON (SHORT BREAK)"
    private var marathonCoolDownTitle: String = "FOCUS MARATHON (COOL DOWN)"
    /**
     * Takes the session number and session count as positional integers to title marathon phases.
     * If formatting throws, a fixed English wording is used instead.
     */
    private var marathonSessionTemplate: String = "Session %1\$d of %2\$d"

    /**
     * Per-step title and length parsed from stepsJson, looked up by index when a routine advances
     * inside the service.
     */
    data class StepMeta(val title: String, val targetDurationSeconds: Int)
    private var stepsMeta: List<StepMeta> = emptyList()

    companion object {
        /**
         * Set by notifyAppForegroundChanged and by the foreground-changed intent. The ticker only
         * auto-advances or completes sessions while this is false, leaving transitions to the app
         * when it is visible.
         */
        @Volatile var isAppInForeground: Boolean = true
            private set
        /**
         * The service and getTimerState both read this file, so the keys written in
         * persistSsotState must match the keys read there.
         */
        const val SSOT_PREFS = "tanflows_timer_ssot_v1"
        const val CHANNEL_ID = "tanflows_routine_timer_channel"
        const val NOTIFICATION_ID = 9100
        const val ACTION_START = "com.example.adhdflow.ACTION_ROUTINE_START"
        const val ACTION_UPDATE = "com.example.adhdflow.ACTION_ROUTINE_UPDATE"
        const val ACTION_STOP = "com.example.adhdflow.ACTION_ROUTINE_STOP"
        const val ACTION_TIMER_STATE_CHANGED = "com.dalvivia.adhdflow.ACTION_TIMER_STATE_CHANGED"
        const val ACTION_USER_PAUSE = "com.example.adhdflow.ACTION_USER_PAUSE"
        const val ACTION_USER_RESUME = "com.example.adhdflow.ACTION_USER_RESUME"
        const val ACTION_USER_ADD_MIN = "com.example.adhdflow.ACTION_USER_ADD_MIN"
        const val ACTION_USER_NEXT = "com.example.adhdflow.ACTION_USER_NEXT"
        const val ACTION_APP_FOREGROUND_CHANGED = "com.example.adhdflow.ACTION_APP_FOREGROUND_CHANGED"
        const val ACTION_OPEN_TIMER_PLAYER = "com.example.adhdflow.ACTION_OPEN_TIMER_PLAYER"

        const val SESSION_TYPE_ROUTINE = "routine"
        const val SESSION_TYPE_FOCUS_SPRINT = "focus_sprint"
        const val SESSION_TYPE_FOCUS_MARATHON = "focus_marathon"

        const val EXTRA_SESSION_TYPE = "session_type"
        const val EXTRA_SESSION_ID = "session_id"
        const val EXTRA_TARGET_ROUTE = "target_route"

        /**
         * True only between a successful foreground promotion and stopServiceCleanly or onDestroy.
         * The companion helpers use it to avoid sending intents to a service that is not running.
         */
        @Volatile var isRunning: Boolean = false
            private set

        /**
         * Records the flag at once in this process, then forwards it to a running service. When
         * the service is not running, only the static flag changes.
         */
        fun notifyAppForegroundChanged(context: Context, inForeground: Boolean) {
            isAppInForeground = inForeground
            if (!isRunning) return
            val intent = Intent(context, RoutineTimerService::class.java).apply {
                action = ACTION_APP_FOREGROUND_CHANGED
                putExtra("inForeground", inForeground)
            }
            try {
                context.startService(intent)
            } catch (_: Throwable) {
            }
        }

        /**
         * Packs the full session state into an ACTION_START intent, and these extra keys must stay
         * identical to the ones read in onStartCommand. Nullable strings are added only when
         * present, so the service keeps its current values for them otherwise.
         */
        fun start(
            context: Context,
            sessionType: String,
            sessionId: String,
            routineName: String,
            stepTitle: String,
            stepIndex: Int,
            totalSteps: Int,
            remainingSeconds: Int,
            targetDurationSeconds: Int,
            bonusSeconds: Int,
            isPaused: Boolean,
            overtimeSeconds: Int = 0,
            isOvertime: Boolean = false,
            autoPlay: Boolean = false,
            phase: String = "routine_step",
            actionRevision: Long = 1L,
            stepsJson: String? = null,
            marathonFocusSeconds: Int = 25 * 60,
            marathonBreakSeconds: Int = 5 * 60,
            marathonCoolDownSeconds: Int = 11 * 60,
            marathonFocusTitle: String? = null,
            marathonBreakTitle: String? = null,
            marathonCoolDownTitle: String? = null,
            marathonSessionTemplate: String? = null
        ) {
            val intent = Intent(context, RoutineTimerService::class.java).apply {
                action = ACTION_START
                putExtra("sessionType", sessionType)
                putExtra("sessionId", sessionId)
                putExtra("routineName", routineName)
                putExtra("stepTitle", stepTitle)
                putExtra("stepIndex", stepIndex)
                putExtra("totalSteps", totalSteps)
                putExtra("remainingSeconds", remainingSeconds)
                putExtra("targetDurationSeconds", targetDurationSeconds)
                putExtra("bonusSeconds", bonusSeconds)
                putExtra("isPaused", isPaused)
                putExtra("overtimeSeconds", overtimeSeconds)
                putExtra("isOvertime", isOvertime)
                putExtra("autoPlay", autoPlay)
                putExtra("phase", phase)
                putExtra("actionRevision", actionRevision)
                if (stepsJson != null) putExtra("stepsJson", stepsJson)
                putExtra("marathonFocusSeconds", marathonFocusSeconds)
                putExtra("marathonBreakSeconds", marathonBreakSeconds)
                putExtra("marathonCoolDownSeconds", marathonCoolDownSeconds)
                if (marathonFocusTitle != null) putExtra("marathonFocusTitle", marathonFocusTitle)
                if (marathonBreakTitle != null) putExtra("marathonBreakTitle", marathonBreakTitle)
                if (marathonCoolDownTitle != null) putExtra("marathonCoolDownTitle", marathonCoolDownTitle)
                if (marathonSessionTemplate != null) putExtra("marathonSessionTemplate", marathonSessionTemplate)
            }
            try {
                // On API 26 and later the start goes through startForegroundService, and
                // onStartCommand then calls startForeground for both START and UPDATE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (_: Throwable) {
            }
        }

        /**
         * Marks the stored record inactive before checking isRunning. This way getTimerState
         * reports the session as stopped even when no service is alive to receive the intent.
         */
        fun stop(context: Context, actionRevision: Long = 0L) {
            markSsotInactive(context, actionRevision)
            if (!isRunning) return
            val intent = Intent(context, RoutineTimerService::class.java).apply {
                action = ACTION_STOP
                putExtra("actionRevision", actionRevision)
            }
            try {
                context.startService(intent)
            } catch (_: Throwable) {
            }
        }

        /**
         * Sends the same payload as start, but as ACTION_UPDATE through a plain startService to
         * reach a service that is already running. The default actionRevision of 0 is never
         * rejected as stale.
         */
        fun update(
            context: Context,
            sessionType: String,
            sessionId: String,
            routineName: String,
            stepTitle: String,
            stepIndex: Int,
            totalSteps: Int,
            remainingSeconds: Int,
            targetDurationSeconds: Int,
            bonusSeconds: Int,
            isPaused: Boolean,
            overtimeSeconds: Int = 0,
            isOvertime: Boolean = false,
            autoPlay: Boolean = false,
            phase: String = "routine_step",
            actionRevision: Long = 0L,
            stepsJson: String? = null,
            marathonFocusSeconds: Int = 25 * 60,
            marathonBreakSeconds: Int = 5 * 60,
            marathonCoolDownSeconds: Int = 11 * 60,
            marathonFocusTitle: String? = null,
            marathonBreakTitle: String? = null,
            marathonCoolDownTitle: String? = null,
            marathonSessionTemplate: String? = null
        ) {
            val intent = Intent(context, RoutineTimerService::class.java).apply {
                action = ACTION_UPDATE
                putExtra("sessionType", sessionType)
                putExtra("sessionId", sessionId)
                putExtra("routineName", routineName)
                putExtra("stepTitle", stepTitle)
                putExtra("stepIndex", stepIndex)
                putExtra("totalSteps", totalSteps)
                putExtra("remainingSeconds", remainingSeconds)
                putExtra("targetDurationSeconds", targetDurationSeconds)
                putExtra("bonusSeconds", bonusSeconds)
                putExtra("isPaused", isPaused)
                putExtra("overtimeSeconds", overtimeSeconds)
                putExtra("isOvertime", isOvertime)
                putExtra("autoPlay", autoPlay)
                putExtra("phase", phase)
                putExtra("actionRevision", actionRevision)
                if (stepsJson != null) putExtra("stepsJson", stepsJson)
                putExtra("marathonFocusSeconds", marathonFocusSeconds)
                putExtra("marathonBreakSeconds", marathonBreakSeconds)
                putExtra("marathonCoolDownSeconds", marathonCoolDownSeconds)
                if (marathonFocusTitle != null) putExtra("marathonFocusTitle", marathonFocusTitle)
                if (marathonBreakTitle != null) putExtra("marathonBreakTitle", marathonBreakTitle)
                if (marathonCoolDownTitle != null) putExtra("marathonCoolDownTitle", marathonCoolDownTitle)
                if (marathonSessionTemplate != null) putExtra("marathonSessionTemplate", marathonSessionTemplate)
            }
            try {
                context.startService(intent)
            } catch (_: Throwable) {
            }
        }

        /**
         * Reads the stored record and, for a running session, recomputes remaining and overtime
         * from the stored anchors at the current time, so the answer does not depend on the
         * service being alive. Returns null when nothing was ever recorded or when reading throws.
         */
        fun getTimerState(context: Context): Map<String, Any?>? {
            return try {
                val prefs = context.getSharedPreferences(SSOT_PREFS, Context.MODE_PRIVATE)
                val active = prefs.getBoolean("isActive", false)
                val savedActionRevision = prefs.getLong("actionRevision", 0L)
                // An inactive record with revision 0 yields null. An inactive record with a
                // revision still yields a map, so the caller can see the stop and its revision.
                if (!active && savedActionRevision <= 0L) return null

                val now = System.currentTimeMillis()
                val type = prefs.getString("sessionType", SESSION_TYPE_ROUTINE) ?: SESSION_TYPE_ROUTINE
                // The running flag counts only while the record is active, so it is false after
                // markSsotInactive; isPaused in the map below is simply its negation.
                val running = prefs.getBoolean("isRunning", false) && active

                val endEpochMs = prefs.getLong("endEpochMs", 0L)
                val otStartEpochMs = prefs.getLong("overtimeStartEpochMs", 0L)

                var remaining = max(0, prefs.getInt("remainingSeconds", 0))
                var ot = max(0, prefs.getInt("overtimeSeconds", 0))

                if (running) {
                    if (type == SESSION_TYPE_ROUTINE) {
                        // For routines, an overtime start takes precedence over the end time.
                        // Example: with end 10,000 ms and now 8,501 ms, diff is 1,499 and
                        // (1,499+500)/1000 gives 1 second left. With now 12,600 ms, diff is
                        // -2,600, giving 2 seconds of overtime.
                        if (otStartEpochMs > 0L) {
                            ot = Math.max(0L, (now - otStartEpochMs) / 1000L).toInt()
                            remaining = 0
                        } else if (endEpochMs > 0L) {
                            val diff = endEpochMs - now
                            if (diff >= 0L) {
                                remaining = ((diff + 500L) / 1000L).toInt()
                                ot = 0
                            } else {
                                ot = (-diff / 1000L).toInt()
                                remaining = 0
                            }
                        }
                    } else {
                        // Focus sessions never report overtime, and their countdown is clamped at
                        // 0 once the end time passes.
                        if (endEpochMs > 0L) {
                            remaining = Math.max(0L, (endEpochMs - now + 500L) / 1000L).toInt()
                        }
                        ot = 0
                    }
                }

                mapOf(
                    "isActive" to active,
                    "sessionType" to type,
                    "sessionId" to (prefs.getString("sessionId", "") ?: ""),
                    "routineId" to (prefs.getString("sessionId", "") ?: ""),
                    "isRunning" to running,
                    "isPaused" to !running,
                    "endEpochMs" to endEpochMs,
                    "overtimeStartEpochMs" to otStartEpochMs,
                    "lastUpdatedEpochMs" to prefs.getLong("lastUpdatedEpochMs", now),
                    "nowEpochMs" to now,
                    "remainingSeconds" to remaining,
                    "overtimeSeconds" to ot,
                    "targetDurationSeconds" to prefs.getInt("targetDurationSeconds", remaining),
                    "bonusSeconds" to prefs.getInt("bonusSeconds", 0),
                    "stepIndex" to prefs.getInt("stepIndex", 0),
                    "totalSteps" to prefs.getInt("totalSteps", 1),
                    "phase" to (prefs.getString("phase", "routine_step") ?: "routine_step"),
                    "isFinished" to prefs.getBoolean("isFinished", false),
                    "actionRevision" to savedActionRevision,
                    "origin" to (prefs.getString("origin", "flutter") ?: "flutter")
                )
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * Deactivates the stored record unless a newer one is already stored. Against stored
         * revision 5, incoming 3 is ignored and incoming 7 is stored as 7. Incoming 0 or 5 stores
         * 6, so a stop always moves the revision forward.
         */
        private fun markSsotInactive(context: Context, incomingRevision: Long) {
            try {
                val prefs = context.getSharedPreferences(SSOT_PREFS, Context.MODE_PRIVATE)
                val savedRev = prefs.getLong("actionRevision", 0L)
                if (incomingRevision in 1 until savedRev) return
                val safeIncoming = if (incomingRevision > savedRev) incomingRevision else savedRev + 1L
                // commit writes synchronously, so a read right after this call sees the inactive
                // record.
                prefs.edit()
                    .putBoolean("isActive", false)
                    .putBoolean("isRunning", false)
                    .putBoolean("isPaused", true)
                    .putBoolean("isFinished", false)
                    .putLong("endEpochMs", 0L)
                    .putLong("overtimeStartEpochMs", 0L)
                    .putLong("lastUpdatedEpochMs", System.currentTimeMillis())
                    .putLong("actionRevision", safeIncoming)
                    .putString("origin", "flutter")
                    .commit()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Ticks are posted on the main looper, the same thread that runs onStartCommand, so the ticker
     * and command handling never interleave.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tickRunnable = object : Runnable {
        override fun run() {
            // isRunning is checked both before and after the tick because onAutonomousTick may
            // complete the session and call stopServiceCleanly. The second check keeps the
            // runnable from posting itself again after that.
            if (!isRunning) return
            // While paused, the loop keeps rescheduling but does no work, so a resume needs no
            // ticker restart.
            if (!curIsPaused) onAutonomousTick()
            if (isRunning) mainHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * A started-only service, so binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The revision is seeded from storage so a newly created service continues the shared counter
     * instead of starting from 0.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        val prefs = getSharedPreferences(SSOT_PREFS, Context.MODE_PRIVATE)
        curActionRevision = prefs.getLong("actionRevision", 0L)
    }

    /**
     * Clearing isRunning ends the tick loop and makes the companion helpers stop sending intents.
     */
    override fun onDestroy() {
        isRunning = false
        mainHandler.removeCallbacks(tickRunnable)
        super.onDestroy()
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it. The stored record is then the only remaining state.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent that is null or has no action is ignored.
        val action = intent?.action ?: return START_NOT_STICKY

        when (action) {
            ACTION_START, ACTION_UPDATE -> {
                val isStart = action == ACTION_START
                val prefs = getSharedPreferences(SSOT_PREFS, Context.MODE_PRIVATE)
                val savedRevision = prefs.getLong("actionRevision", 0L)
                // Taking the larger of memory and storage counts revisions written by
                // markSsotInactive in the companion, which updates only the file.
                curActionRevision = max(curActionRevision, savedRevision)

                val incomingRevision = intent.getLongExtra("actionRevision", 0L)
                // Only updates are checked for staleness; a start is always applied. A rejected
                // update still broadcasts so listeners can re-read the current state.
                if (!isStart && (incomingRevision in 1 until curActionRevision)) {
                    broadcastStateChanged()
                    return START_NOT_STICKY
                }

                // lang drives the fallback titles below and the notification text.
                val lang = NativeL10n.resolveLang(this)
                val sType = intent.getStringExtra("sessionType") ?: SESSION_TYPE_ROUTINE
                val sId = intent.getStringExtra("sessionId") ?: ""
                val rName = intent.getStringExtra("routineName") ?: NativeL10n.routineFallbackTitle(lang)
                val sTitle = intent.getStringExtra("stepTitle") ?: NativeL10n.activeStepFallbackTitle(lang)
                val sIndex = intent.getIntExtra("stepIndex", 0)
                // Clamping keeps totalSteps at least 1, remaining and overtime at least 0, and the
                // target never below the remaining time. For example, remaining 90 with target 60
                // stores a target of 90.
                val tSteps = max(1, intent.getIntExtra("totalSteps", 1))
                val rem = max(0, intent.getIntExtra("remainingSeconds", 0))
                val ot = max(0, intent.getIntExtra("overtimeSeconds", 0))
                val target = max(rem, intent.getIntExtra("targetDurationSeconds", rem))
                // On an update, a missing bonusSeconds keeps the current bonus; on a start it
                // resets to 0.
                val bonus = max(0, intent.getIntExtra("bonusSeconds", if (isStart) 0 else curBonusSeconds))
                val isPaused = intent.getBooleanExtra("isPaused", false)
                // Overtime is honoured only for routines; focus sessions always count down.
                val isOt = intent.getBooleanExtra("isOvertime", false) && sType == SESSION_TYPE_ROUTINE
                val autoPlay = intent.getBooleanExtra("autoPlay", false)
                // Without a phase extra, routines default to routine_step and focus sessions to
                // focus.
                val phase = intent.getStringExtra("phase") ?: if (sType == SESSION_TYPE_ROUTINE) "routine_step" else "focus"

                // Marathon intervals
                val mFocusSec = max(60, intent.getIntExtra("marathonFocusSeconds", marathonFocusSeconds))
                // Each marathon length is at least 60 seconds. When an extra is absent, the value
                // from the previous command is kept.
                val mBreakSec = max(60, intent.getIntExtra("marathonBreakSeconds", marathonBreakSeconds))
                val mCoolSec = max(60, intent.getIntExtra("marathonCoolDownSeconds", marathonCoolDownSeconds))
                val mFocusTit = intent.getStringExtra("marathonFocusTitle") ?: marathonFocusTitle
                val mBreakTit = intent.getStringExtra("marathonBreakTitle") ?: marathonBreakTitle
                val mCoolTit = intent.getStringExtra("marathonCoolDownTitle") ?: marathonCoolDownTitle
                val mTemplate = intent.getStringExtra("marathonSessionTemplate") ?: marathonSessionTemplate

                val parsedStepsJson = intent.getStringExtra("stepsJson")
                // An absent or empty stepsJson keeps the previously parsed step list, so updates
                // need not resend it.
                if (!parsedStepsJson.isNullOrEmpty()) {
                    stepsMeta = parseStepsJson(parsedStepsJson)
                }

                // Assign state to shared fields
                curSessionType = sType
                curSessionId = sId
                curRoutineName = rName
                curStepTitle = sTitle
                curStepIndex = sIndex
                curTotalSteps = tSteps
                baseRemainingSeconds = rem
                baseOvertimeSeconds = ot
                curIsPaused = isPaused
                curIsOvertime = isOt
                curBonusSeconds = bonus
                curAutoPlay = autoPlay
                curPhase = phase
                curTargetDurationSeconds = target

                marathonFocusSeconds = mFocusSec
                marathonBreakSeconds = mBreakSec
                marathonCoolDownSeconds = mCoolSec
                marathonFocusTitle = mFocusTit
                marathonBreakTitle = mBreakTit
                marathonCoolDownTitle = mCoolTit
                marathonSessionTemplate = mTemplate

                // Anchors must be recomputed after the paused and overtime fields are set, because
                // recomputeWallClockAnchors reads them.
                curLastUpdatedEpochMs = System.currentTimeMillis()
                recomputeWallClockAnchors(curLastUpdatedEpochMs)

                // With current revision 4: incoming 6 gives 6, and a start with incoming 0 or 3
                // gives 5. An update with incoming 0 keeps 4, and a first update with 0 on a fresh
                // counter gives 1.
                curActionRevision = when {
                    incomingRevision > curActionRevision -> incomingRevision
                    isStart -> curActionRevision + 1L
                    curActionRevision == 0L -> 1L
                    else -> curActionRevision
                }

                // Persisted before the notification is built, so the record reflects this command
                // even if promotion below throws.
                persistSsotState(true, false, "flutter")

                createNotificationChannel()
                val notification = buildNotification(lang)

                // Runs for UPDATE as well as START, and posting again under the same notification
                // ID replaces the notification in place. On API 29 and later the call also gives
                // the foreground service type.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    } else {
                        startForeground(NOTIFICATION_ID, notification)
                    }
                    // isRunning is set only after promotion succeeds. restartTicker drops any
                    // pending tick, so repeated commands never leave two loops running.
                    isRunning = true
                    restartTicker()
                } catch (_: Throwable) {
                    // If promotion throws, the service stops itself without starting the ticker.
                    stopSelf()
                }
            }

            // Uses the same staleness rule as updates: a nonzero revision below the current one is
            // ignored and only triggers a broadcast.
            ACTION_STOP -> {
                val recvRev = intent.getLongExtra("actionRevision", 0L)
                val prefs = getSharedPreferences(SSOT_PREFS, Context.MODE_PRIVATE)
                val savedRevision = prefs.getLong("actionRevision", 0L)
                curActionRevision = max(curActionRevision, savedRevision)
                if (recvRev in 1 until curActionRevision) {
                    broadcastStateChanged()
                    return START_NOT_STICKY
                }
                // The record is deactivated here as well as in stop(). markSsotInactive refuses to
                // overwrite a record with a newer revision.
                markSsotInactive(this, recvRev)
                stopServiceCleanly()
            }

            ACTION_APP_FOREGROUND_CHANGED -> {
                // Only the flag changes; the next tick acts on it.
                isAppInForeground = intent.getBooleanExtra("inForeground", true)
            }

            // These come from the notification buttons and carry no revision, so they are never
            // rejected as stale.
            ACTION_USER_RESUME, ACTION_USER_ADD_MIN, ACTION_USER_NEXT, ACTION_USER_PAUSE -> {
                handleUserAction(action)
            }

            else -> {
            }
        }

        return START_NOT_STICKY
    }

    /**
     * The first tick fires one second after each restart.
     */
    private fun restartTicker() {
        mainHandler.removeCallbacks(tickRunnable)
        mainHandler.postDelayed(tickRunnable, 1000L)
    }

    /**
     * Clearing isRunning first stops the tick loop from rescheduling. STOP_FOREGROUND_REMOVE also
     * removes the notification.
     */
    private fun stopServiceCleanly() {
        isRunning = false
        mainHandler.removeCallbacks(tickRunnable)
        try {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {}
        stopSelf()
    }

    /**
     * setPackage limits delivery to receivers in this app. The broadcast carries no extras, and
     * the state it announces is what persistSsotState last wrote.
     */
    private fun broadcastStateChanged() {
        val i = Intent(ACTION_TIMER_STATE_CHANGED)
        i.setPackage(packageName)
        sendBroadcast(i)
    }

    /**
     * Builds the notification from the current fields. The ticker passes live values it already
     * computed at one instant, and they are used only when both are given; other callers let this
     * method compute them.
     */
    private fun buildNotification(
        lang: String,
        remOverride: Int? = null,
        otOverride: Int? = null,
        isOtOverride: Boolean? = null
    ): Notification {
        val (liveRem, liveOt) = if (remOverride != null && otOverride != null) {
            Pair(remOverride, otOverride)
        } else {
            computeLiveRemainingAndOvertime()
        }
        // Without an override, a routine shows overtime when it is flagged or when live overtime
        // is positive. Focus sessions never show overtime.
        val isOt = isOtOverride ?: (curSessionType == SESSION_TYPE_ROUTINE && (curIsOvertime || liveOt > 0))
        val shownSeconds = if (isOt) liveOt else liveRem
        // For example, 125 seconds is split into minutes 2 and seconds 5 before formatting. While
        // paused, overtime gets a leading plus sign.
        val timeText = (shownSeconds / 60).toString().padStart(2, '0') + ":" +
            (shownSeconds % 60).toString().padStart(2, '0')
        val statusText = if (curIsPaused) {
            NativeL10n.timerPausedStatus(lang, if (isOt) "+$timeText" else timeText)
        } else if (isOt) {
            NativeL10n.timerOvertimeStatus(lang, timeText)
        } else {
            NativeL10n.timerRemainingStatus(lang, timeText)
        }

        // Tapping the notification opens the matching player screen
        val targetRoute = if (curSessionType == SESSION_TYPE_ROUTINE) "routine_player" else "focus_player"
        // Session type and id are URI-encoded, so any id stays valid inside the query string.
        val uri = Uri.parse(
            "tanflows://" + targetRoute + "?session_type=" + Uri.encode(curSessionType) +
                "&session_id=" + Uri.encode(curSessionId)
        )
        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_OPEN_TIMER_PLAYER
            data = uri
            putExtra(EXTRA_TARGET_ROUTE, targetRoute)
            putExtra(EXTRA_SESSION_TYPE, curSessionType)
            putExtra(EXTRA_SESSION_ID, curSessionId)
            // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP with
            // CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Each route uses its own request code. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing matching PendingIntent with the current session.
        val contentIntent = PendingIntent.getActivity(
            this,
            if (targetRoute == "routine_player") 9101 else 9102,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // One button toggles: it sends resume while paused and pause while running, and its label
        // and icon follow.
        val toggleAction = if (curIsPaused) ACTION_USER_RESUME else ACTION_USER_PAUSE
        val toggleLabel = if (curIsPaused) NativeL10n.actionResume(lang) else NativeL10n.actionPause(lang)
        val toggleIcon = if (curIsPaused) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause
        val togglePending = PendingIntent.getService(
            this,
            9111,
            Intent(this, RoutineTimerService::class.java).apply { action = toggleAction },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val addMinPending = PendingIntent.getService(
            this,
            9112,
            Intent(this, RoutineTimerService::class.java).apply { action = ACTION_USER_ADD_MIN },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val isRoutine = curSessionType == SESSION_TYPE_ROUTINE
        // For example, index 4 with 5 steps gives 4 >= 4, so a routine's third button reads
        // finish.
        val isLastStep = curStepIndex >= max(1, curTotalSteps) - 1
        // The labels mirror what ACTION_USER_NEXT does per type: routines advance or finish,
        // marathons skip a phase until cool-down, and sprints finish.
        val nextLabel = when (curSessionType) {
            SESSION_TYPE_ROUTINE -> if (isLastStep) NativeL10n.actionFinish(lang) else NativeL10n.actionNext(lang)
            SESSION_TYPE_FOCUS_MARATHON ->
                if (curPhase == "coolDown") NativeL10n.actionFinish(lang) else NativeL10n.actionSkip(lang)
            SESSION_TYPE_FOCUS_SPRINT -> NativeL10n.actionFinish(lang)
            else -> NativeL10n.actionNext(lang)
        }
        val nextPending = PendingIntent.getService(
            this,
            9113,
            Intent(this, RoutineTimerService::class.java).apply { action = ACTION_USER_NEXT },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Routine steps are zero-based; focus sessions count from 1
        val displayStep = if (isRoutine) curStepIndex + 1 else max(1, curStepIndex)

        // For example, name "Morning" at zero-based step 2 of 5 renders "MORNING (3/5)".
        // Locale.ROOT keeps the upper-casing independent of the device locale.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(curRoutineName.uppercase(Locale.ROOT) + " (" + displayStep + "/" + curTotalSteps + ")")
            .setContentText(curStepTitle + " \u2022 " + statusText)
            .setSmallIcon(R.drawable.ic_stat_tanflows)
            .setContentIntent(contentIntent)
            .setOngoing(!curIsPaused)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(toggleIcon, toggleLabel, togglePending)
            .addAction(android.R.drawable.ic_input_add, NativeL10n.actionAddMin(lang), addMinPending)
            .addAction(android.R.drawable.ic_media_next, nextLabel, nextPending)
            .build()
    }

    /**
     * Moves a marathon through focus, short break and cool-down. With 4 sessions: focus at index 3
     * goes to a break, and the break raises the index to 4 and returns to focus. Focus at index 4
     * goes to cool-down, and cool-down or any other phase completes the session.
     */
    private fun advanceMarathonPhaseInNative(nowMs: Long, isManualSkip: Boolean) {
        when (curPhase) {
            "focus" -> {
                if (curStepIndex < curTotalSteps) {
                    curPhase = "shortBreak"
                    curTargetDurationSeconds = marathonBreakSeconds
                    curRoutineName = marathonBreakTitle
                } else {
                    curPhase = "coolDown"
                    curTargetDurationSeconds = marathonCoolDownSeconds
                    curRoutineName = marathonCoolDownTitle
                }
            }
            "shortBreak" -> {
                // minOf caps the index at totalSteps, so repeated skips cannot pass the last
                // session.
                curStepIndex = minOf(curStepIndex + 1, curTotalSteps)
                curPhase = "focus"
                curTargetDurationSeconds = marathonFocusSeconds
                curRoutineName = marathonFocusTitle
            }
            "coolDown" -> {
                // Complete entirely
                completeSessionInNative(nowMs)
                return
            }
            else -> {
                completeSessionInNative(nowMs)
                return
            }
        }

        // Apply changes and update session step formatting
        try {
            // With the default pattern, index 2 of 4 gives "Session 2 of 4".
            curStepTitle = String.format(marathonSessionTemplate, curStepIndex, curTotalSteps)
        } catch (_: Throwable) {
            curStepTitle = "Session $curStepIndex of $curTotalSteps"
        }

        curBonusSeconds = 0
        baseRemainingSeconds = curTargetDurationSeconds
        baseOvertimeSeconds = 0
        curIsOvertime = false
        // A manual skip always leaves the new phase paused. An automatic transition keeps running
        // only when autoPlay is on.
        curIsPaused = isManualSkip || !curAutoPlay

        curLastUpdatedEpochMs = nowMs
        recomputeWallClockAnchors(nowMs)
        // The revision and record are updated before the broadcast so listeners see the new phase.
        curActionRevision += 1L
        persistSsotState(true, false, "native")
        broadcastStateChanged()

        // Built without overrides, so the live values come from the anchors just reset.
        val notification = buildNotification(NativeL10n.resolveLang(this))
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (manager != null) {
            try {
                manager.notify(NOTIFICATION_ID, notification)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Paused sessions return the stored seconds. Running routines use the overtime anchor first,
     * then the end anchor; running focus sessions clamp at zero and never report overtime. Without
     * any anchor, the stored seconds are returned.
     */
    private fun computeLiveRemainingAndOvertime(nowMs: Long = System.currentTimeMillis()): Pair<Int, Int> {
        if (curIsPaused) {
            return Pair(baseRemainingSeconds, baseOvertimeSeconds)
        }

        return if (curSessionType == SESSION_TYPE_ROUTINE) {
            if (curOvertimeStartEpochMs > 0L) {
                val ot = max(0L, (nowMs - curOvertimeStartEpochMs) / 1000L).toInt()
                Pair(0, ot)
            } else if (curEndEpochMs > 0L) {
                val diff = curEndEpochMs - nowMs
                if (diff >= 0L) {
                    // Adding 500 ms rounds to the nearest second: 1,499 ms left shows 1 and 1,500
                    // ms shows 2. Overtime below is truncated, so 2,600 ms past the end counts as
                    // 2.
                    Pair(((diff + 500L) / 1000L).toInt(), 0)
                } else {
                    val ot = (-diff / 1000L).toInt()
                    Pair(0, ot)
                }
            } else {
                Pair(baseRemainingSeconds, baseOvertimeSeconds)
            }
        } else {
            val rem = if (curEndEpochMs > 0L) {
                max(0L, (curEndEpochMs - nowMs + 500L) / 1000L).toInt()
            } else {
                baseRemainingSeconds
            }
            Pair(rem, 0)
        }
    }

    /**
     * Runs once per second while not paused. Once the countdown reaches zero with the app in the
     * background, the service makes the transition itself. Otherwise it only refreshes the
     * notification, leaving the transition to the app.
     */
    private fun onAutonomousTick() {
        val now = System.currentTimeMillis()
        val (liveRem, liveOt) = computeLiveRemainingAndOvertime(now)
        // Requires zero remaining and positive overtime, which only routines produce.
        val isOt = curSessionType == SESSION_TYPE_ROUTINE && liveRem <= 0 && liveOt > 0

        // Step crossing / handling transitions
        if (liveRem <= 0) {
            when (curSessionType) {
                SESSION_TYPE_ROUTINE -> {
                    // Routines without autoPlay stay on the step and count overtime instead of
                    // advancing.
                    if (!isAppInForeground && curAutoPlay) {
                        handleUserAction(ACTION_USER_NEXT, isAutoTransition = true)
                        return
                    }
                }
                SESSION_TYPE_FOCUS_SPRINT -> {
                    if (!isAppInForeground) {
                        completeSessionInNative(now)
                        return
                    }
                }
                SESSION_TYPE_FOCUS_MARATHON -> {
                    if (!isAppInForeground) {
                        advanceMarathonPhaseInNative(now, isManualSkip = false)
                        return
                    }
                }
            }
        }

        // Update native notification
        val notification = buildNotification(NativeL10n.resolveLang(this), liveRem, liveOt, isOt)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (manager != null) {
            try {
                manager.notify(NOTIFICATION_ID, notification)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Each branch first folds the live values into the base fields so elapsed time is kept, then
     * recomputes anchors, bumps the revision and persists with origin "native". Sprint completion,
     * marathon phase changes and the last routine step return early, because those helpers
     * broadcast themselves.
     */
    private fun handleUserAction(actionName: String, isAutoTransition: Boolean = false) {
        if (actionName.isEmpty()) return

        val prefs = getSharedPreferences(SSOT_PREFS, Context.MODE_PRIVATE)
        val savedRevision = prefs.getLong("actionRevision", 0L)
        // Syncing with storage first makes the increments below land above any revision the app
        // wrote in the meantime.
        curActionRevision = max(curActionRevision, savedRevision)

        val now = System.currentTimeMillis()
        val (liveRem, liveOt) = computeLiveRemainingAndOvertime(now)

        when (actionName) {
            ACTION_USER_PAUSE -> {
                baseRemainingSeconds = liveRem
                // Overtime is kept only for routines. For example, pausing a routine 30 seconds
                // into overtime stores remaining 0, overtime 30 and the overtime flag. Pausing
                // twice only bumps the revision, since a paused reading returns the stored values.
                baseOvertimeSeconds = if (curSessionType == SESSION_TYPE_ROUTINE) liveOt else 0
                curIsOvertime = curSessionType == SESSION_TYPE_ROUTINE && liveOt > 0
                curIsPaused = true
                curLastUpdatedEpochMs = now
                recomputeWallClockAnchors(now)
                curActionRevision += 1L
                persistSsotState(true, false, "native")
            }

            ACTION_USER_RESUME -> {
                // Resuming re-anchors from the frozen values: 90 seconds left at resume puts the
                // end 90,000 ms after now.
                baseRemainingSeconds = liveRem
                baseOvertimeSeconds = if (curSessionType == SESSION_TYPE_ROUTINE) liveOt else 0
                curIsOvertime = curSessionType == SESSION_TYPE_ROUTINE && liveOt > 0
                curIsPaused = false
                curLastUpdatedEpochMs = now
                recomputeWallClockAnchors(now)
                curActionRevision += 1L
                persistSsotState(true, false, "native")
            }

            ACTION_USER_ADD_MIN -> {
                // The added minute first cancels overtime. 90 seconds of overtime becomes 30
                // seconds of overtime, and 20 seconds of overtime becomes 40 seconds remaining.
                // Without overtime, the minute is added to the remaining time.
                val bonusDelta = 60
                curBonusSeconds += bonusDelta

                if (curSessionType == SESSION_TYPE_ROUTINE && liveOt > 0) {
                    if (liveOt >= bonusDelta) {
                        baseRemainingSeconds = 0
                        baseOvertimeSeconds = liveOt - bonusDelta
                        curIsOvertime = baseOvertimeSeconds > 0
                    } else {
                        baseRemainingSeconds = bonusDelta - liveOt
                        baseOvertimeSeconds = 0
                        curIsOvertime = false
                    }
                } else {
                    baseRemainingSeconds = liveRem + bonusDelta
                    baseOvertimeSeconds = 0
                    curIsOvertime = false
                }

                // The target and the bonus total both grow by the same minute.
                curTargetDurationSeconds += bonusDelta
                curLastUpdatedEpochMs = now
                recomputeWallClockAnchors(now)
                curActionRevision += 1L
                persistSsotState(true, false, "native")
            }

            ACTION_USER_NEXT -> {
                when (curSessionType) {
                    SESSION_TYPE_FOCUS_SPRINT -> {
                        completeSessionInNative(now)
                        return
                    }
                    SESSION_TYPE_FOCUS_MARATHON -> {
                        advanceMarathonPhaseInNative(now, isManualSkip = !isAutoTransition)
                        return
                    }
                    SESSION_TYPE_ROUTINE -> {
                        // Next on the last step, such as zero-based index 4 of 5, completes the
                        // routine instead of advancing.
                        if (curStepIndex >= curTotalSteps - 1) {
                            completeSessionInNative(now)
                            return
                        } else {
                            curStepIndex += 1
                            curBonusSeconds = 0
                            // Title and length come from the parsed stepsJson. Without an entry
                            // the title stays unchanged and the step gets 120 seconds.
                            val nextMeta = stepsMeta.getOrNull(curStepIndex)
                            if (nextMeta != null) {
                                curStepTitle = nextMeta.title
                                curTargetDurationSeconds = nextMeta.targetDurationSeconds
                            } else {
                                curTargetDurationSeconds = 120
                            }
                            baseRemainingSeconds = curTargetDurationSeconds
                            baseOvertimeSeconds = 0
                            curIsOvertime = false
                            // An automatic transition always resumes the new step; a manual next
                            // keeps the current paused state.
                            if (isAutoTransition) {
                                curIsPaused = false
                            }
                            curLastUpdatedEpochMs = now
                            recomputeWallClockAnchors(now)
                            curActionRevision += 1L
                            persistSsotState(true, false, "native")
                        }
                    }
                }
            }
        }

        // Pause, resume, add-minute and routine step changes reach this point, and the
        // notification is rebuilt from the freshly set anchors.
        broadcastStateChanged()
        val notification = buildNotification(NativeL10n.resolveLang(this))
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (manager != null) {
            try {
                manager.notify(NOTIFICATION_ID, notification)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Zeros the counters and anchors, persists the record as active but finished and paused,
     * broadcasts, and only then tears down the service and notification. This order keeps the
     * final state readable after the service is gone.
     */
    private fun completeSessionInNative(nowMs: Long) {
        baseRemainingSeconds = 0
        baseOvertimeSeconds = 0
        curIsPaused = true
        curIsOvertime = false
        curEndEpochMs = 0L
        curOvertimeStartEpochMs = 0L
        curLastUpdatedEpochMs = nowMs
        curActionRevision += 1L
        persistSsotState(true, true, "native")
        broadcastStateChanged()

        // Kill notification / complete
        stopServiceCleanly()
    }

    /**
     * Turns the base seconds into absolute instants at nowMs. At 1,000,000 ms with 90 seconds
     * left, the end is 1,090,000; a routine with 30 seconds of overtime gets an overtime start of
     * 970,000. Paused sessions clear both anchors, so live readings fall back to the stored
     * seconds.
     */
    private fun recomputeWallClockAnchors(nowMs: Long) {
        if (curIsPaused) {
            curEndEpochMs = 0L
            curOvertimeStartEpochMs = 0L
            return
        }

        if (curSessionType == SESSION_TYPE_ROUTINE && (curIsOvertime || baseOvertimeSeconds > 0)) {
            curEndEpochMs = 0L
            curOvertimeStartEpochMs = nowMs - (baseOvertimeSeconds * 1000L)
        } else {
            curEndEpochMs = nowMs + (baseRemainingSeconds * 1000L)
            curOvertimeStartEpochMs = 0L
        }
    }

    /**
     * Channels exist only from API 26. The channel is created in onCreate and before every
     * promotion; creating an existing channel again updates its name and description, so a
     * language change is reflected.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val lang = NativeL10n.resolveLang(this)
            val channelName = NativeL10n.timerChannelName(lang)
            val channelDesc = NativeL10n.timerChannelDesc(lang)
            val channel = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)
            channel.description = channelDesc
            channel.setSound(null, null)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.createNotificationChannel(channel)
        }
    }

    /**
     * Writes the whole snapshot in one commit. isRunning is stored true only for an active,
     * unfinished, unpaused session, and isPaused is forced on when finished. origin is "flutter"
     * for incoming commands and "native" for changes the service made itself.
     */
    private fun persistSsotState(active: Boolean, finished: Boolean, originStr: String) {
        try {
            getSharedPreferences(SSOT_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("isActive", active)
                .putString("sessionType", curSessionType)
                .putString("sessionId", curSessionId)
                .putBoolean("isRunning", !curIsPaused && active && !finished)
                .putBoolean("isPaused", curIsPaused || finished)
                .putLong("endEpochMs", curEndEpochMs)
                .putLong("overtimeStartEpochMs", curOvertimeStartEpochMs)
                .putLong("lastUpdatedEpochMs", curLastUpdatedEpochMs)
                .putInt("remainingSeconds", baseRemainingSeconds)
                .putInt("overtimeSeconds", baseOvertimeSeconds)
                .putInt("targetDurationSeconds", curTargetDurationSeconds)
                .putInt("bonusSeconds", curBonusSeconds)
                .putInt("stepIndex", curStepIndex)
                .putInt("totalSteps", curTotalSteps)
                .putString("phase", curPhase)
                .putBoolean("isFinished", finished)
                .putLong("actionRevision", curActionRevision)
                .putString("origin", originStr)
                .commit()
        } catch (_: Throwable) {
        }
    }

    /**
     * Non-object entries are skipped, so later steps move down one index. A missing title becomes
     * "Step n" from the one-based position, and the length defaults to 60 and is at least 1.
     * Invalid JSON yields an empty list.
     */
    private fun parseStepsJson(raw: String): List<StepMeta> {
        return try {
            val arr = JSONArray(raw)
            val list = ArrayList<StepMeta>(arr.length())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                list.add(
                    StepMeta(
                        title = obj.optString("title", "Step ${i + 1}"),
                        targetDurationSeconds = max(1, obj.optInt("targetDurationSeconds", 60)),
                    )
                )
            }
            list
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
