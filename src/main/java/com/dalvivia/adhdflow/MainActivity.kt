/*
 * Bridges the Flutter app to Android services over seven method channels: Do Not Disturb, alarms
 * and ringtone picking, the foreground routine timer, text-to-speech, the home-screen widget,
 * backup export and import through the Storage Access Framework, and deep links. Every channel is
 * registered in configureFlutterEngine. Results that come back later, such as a picked ringtone or
 * a chosen backup file, arrive in onActivityResult, which reads fields set when the request
 * started and then answers Dart. Deep links taken from launch or new intents are held in a single
 * slot until Dart declares itself ready by asking for them. The lifecycle methods create and
 * release the speech engine and the timer broadcast receiver, and tell RoutineTimerService when
 * the app enters or leaves the foreground.
 */
package com.dalvivia.adhdflow

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.WindowManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Also serves as the TextToSpeech init listener: the engine created in onCreate reports back
 * through onInit, which decides whether the TTS channel will speak at all.
 */
class MainActivity : FlutterActivity(), TextToSpeech.OnInitListener {
    private val DND_CHANNEL = "com.dalvivia.adhdflow/dnd"
    private val ALARM_CHANNEL = "com.dalvivia.adhdflow/alarms"
    private val ROUTINE_TIMER_CHANNEL = "com.dalvivia.adhdflow/routine_timer"
    private val TTS_CHANNEL = "com.dalvivia.adhdflow/tts"
    /**
     * Kept as fields, unlike the DND, widget and backup channels, because native code later calls
     * into Dart on them: onActivityResult sends onRingtonePicked, and the timer receiver sends
     * onNativeTimerStateChanged.
     */
    private var alarmChannel: MethodChannel? = null
    private var ttsChannel: MethodChannel? = null
    private var routineTimerChannel: MethodChannel? = null
    private var textToSpeech: TextToSpeech? = null
    /**
     * Set only in onInit, and only when the engine started and accepted a language; until then
     * speak and setLanguage return false and isAvailable reports false.
     */
    private var isTtsInitialized = false
    private val WIDGET_CHANNEL = "com.dalvivia.adhdflow/widget"
    private val BACKUP_SAF_CHANNEL = "com.dalvivia.adhdflow/backup_saf"
    private val DEEP_LINK_CHANNEL = "com.dalvivia.adhdflow/deep_link"
    private var deepLinkChannel: MethodChannel? = null
    /**
     * Holds at most one link; a newer link that cannot be delivered replaces an older queued one.
     */
    private var pendingDeepLinkUri: String? = null
    /**
     * Becomes true only when Dart calls getInitialDeepLink or consumePendingDeepLink;
     * configureFlutterEngine resets it to false, so links are queued until a fresh Dart side asks
     * for them.
     */
    private var isFlutterDeepLinkReady: Boolean = false

    /**
     * Separates ringtone-picker results from the two backup results in onActivityResult; each code
     * must differ from the others.
     */
    private val REQUEST_CODE_RINGTONE = 2001
    private var previewRingtone: Ringtone? = null

    private val REQUEST_CODE_SAF_EXPORT = 3001
    private val REQUEST_CODE_SAF_IMPORT = 3002
    /**
     * Dart's pending reply for the single outstanding export or import; onActivityResult reads it,
     * clears it and answers exactly once.
     */
    private var safResultCallback: MethodChannel.Result? = null
    /**
     * The backup content waits here while the user picks a destination, because the bytes can only
     * be written after the document URI comes back.
     */
    private var pendingExportBytes: ByteArray? = null

    // Shows the activity over the lock screen and turns the screen on; before API 27 via window flags.
    private fun applyShowWhenLocked(show: Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(show)
                setTurnScreenOn(show)
            } else if (show) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            }
        } catch (_: Exception) {
            // Defensive: never let window flag calls crash the activity.
        }
    }

    /**
     * Stops the preview sound and drops the reference, so a later preview or the picker never
     * overlaps an older sound; it is also called from onDestroy.
     */
    private fun stopPreviewAudio() {
        try {
            previewRingtone?.stop()
        } catch (_: Throwable) {
        }
        previewRingtone = null
    }

    // Forwards a deep link to the Flutter side once its deep-link handler is ready. Queues the link
    // instead if Flutter is not ready yet or the Dart side does not accept it.
    private fun dispatchOrQueueDeepLink(uri: String?) {
        // Null or blank links are dropped rather than queued, so they never overwrite a real
        // queued link.
        if (uri.isNullOrBlank()) return
        val channel = deepLinkChannel
        if (isFlutterDeepLinkReady && channel != null) {
            // The call is asynchronous; the link counts as delivered only when Dart answers
            // success, otherwise one of the callbacks below puts it back in the queue for the next
            // consume call.
            channel.invokeMethod(
                "onDeepLink",
                uri,
                object : MethodChannel.Result {
                    override fun success(result: Any?) = Unit

                    override fun error(
                        errorCode: String,
                        errorMessage: String?,
                        errorDetails: Any?
                    ) {
                        // A Dart-side error puts the link back in the single slot, so the next
                        // consumePendingDeepLink call returns it.
                        pendingDeepLinkUri = uri
                    }

                    // If no Dart handler is registered yet, the link is kept in the same way.
                    override fun notImplemented() {
                        pendingDeepLinkUri = uri
                    }
                }
            )
        } else {
            pendingDeepLinkUri = uri
        }
    }

    // Turns the launch intent's extras into a tanflows:// URI (or takes its data URI) and removes
    // them from the intent so the same link is not delivered again.
    private fun extractAndConsumeDeepLinkUri(launchIntent: Intent?): String? {
        // With no intent there is nothing to consume, so the caller skips dispatching.
        val intent = launchIntent ?: return null

        // A target_route extra wins over the intent data; session_type and session_id become query
        // parameters, and absent ones become empty strings.
        val target = intent.getStringExtra("target_route")
        if (!target.isNullOrBlank()) {
            val sessionType = intent.getStringExtra("session_type") ?: ""
            val sessionId = intent.getStringExtra("session_id") ?: ""
            // The extras and the data are both removed so that a second read of the same intent,
            // for example after setIntent in onNewIntent, returns null instead of repeating the
            // link.
            intent.removeExtra("target_route")
            intent.removeExtra("session_type")
            intent.removeExtra("session_id")
            intent.data = null
            return "tanflows://" + target.trim() +
                "?session_type=" + Uri.encode(sessionType) +
                "&session_id=" + Uri.encode(sessionId)
        }

        // Without a target_route extra, the intent's own data URI is passed through unchanged and
        // then cleared.
        val uri = intent.data?.toString()
        if (!uri.isNullOrBlank()) {
            intent.data = null
            return uri
        }

        return null
    }

    /**
     * Registers every channel handler on the engine's messenger. Each handler answers every call
     * through result exactly once, except the SAF calls, whose answer is deferred to
     * onActivityResult.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // DND Channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DND_CHANNEL).setMethodCallHandler {
            call, result ->
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager == null) {
                result.success(false)
                return@setMethodCallHandler
            }
            when (call.method) {
                "isDndAccessGranted" -> result.success(notificationManager.isNotificationPolicyAccessGranted())
                "requestDndAccess" -> {
                    // The settings screen opens only when access is missing, and the reply is true
                    // either way: it means the request was handled, not that access was granted.
                    if (!notificationManager.isNotificationPolicyAccessGranted()) {
                        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    result.success(true)
                }
                "setDnd" -> {
                    // A missing enable argument counts as false and restores normal interruptions.
                    val enable = call.argument<Boolean>("enable") ?: false
                    try {
                        if (notificationManager.isNotificationPolicyAccessGranted()) {
                            // Enabling sets the alarms-only filter, so alarms still sound while
                            // other interruptions are silenced; disabling returns to
                            // INTERRUPTION_FILTER_ALL. Without policy access the answer is false
                            // and nothing changes.
                            notificationManager.setInterruptionFilter(
                                if (enable) NotificationManager.INTERRUPTION_FILTER_ALARMS else NotificationManager.INTERRUPTION_FILTER_ALL
                            )
                            result.success(true)
                        } else {
                            result.success(false)
                        }
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Alarm Scheduler Channel
        alarmChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ALARM_CHANNEL)
        alarmChannel?.setMethodCallHandler {
            call, result ->
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            when (call.method) {
                "requestPermissions" -> {
                    try {
                        // On API 33 and later the notification and audio-media permissions are
                        // requested; on older versions only external storage read is requested.
                        // Only permissions not yet granted are added.
                        val permissions = java.util.ArrayList<String>()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                            }
                            if (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.READ_MEDIA_AUDIO)
                            }
                        } else {
                            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                            }
                        }
                        if (permissions.isNotEmpty()) {
                            // The request is asynchronous and its outcome is not awaited here.
                            requestPermissions(permissions.toTypedArray(), 1002)
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val exactAlarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                            // On API 31 and later, when exact alarms are not allowed, the per-app
                            // exact alarm settings page is opened, identified by the package: URI.
                            if (exactAlarmManager != null && !exactAlarmManager.canScheduleExactAlarms()) {
                                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                                intent.data = Uri.parse("package:$packageName")
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            }
                        }
                        // True means the requests and settings page were launched without error,
                        // not that anything was granted.
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
                "scheduleAlarm" -> {
                    val currentLang = NativeL10n.resolveLang(applicationContext)
                    // A missing id falls back to alarm_0, so calls without an id all share one
                    // alarm slot.
                    val id = call.argument<String>("id") ?: "alarm_0"
                    val timeMillis = call.argument<Long>("timeMillis") ?: 0L
                    val title = call.argument<String>("title") ?: NativeL10n.alarmDefaultTitle(currentLang)
                    val message = call.argument<String>("message") ?: NativeL10n.alarmDefaultMessage(currentLang)
                    val soundType = call.argument<String>("soundType") ?: "routine"

                    // A missing or past time is rejected: the default 0L is always in the past, so
                    // such calls answer false without scheduling.
                    if (alarmManager != null && timeMillis > System.currentTimeMillis()) {
                        val intent = Intent(this, AlarmReceiver::class.java).apply {
                            action = "com.dalvivia.adhdflow.ACTION_TRIGGER_ALARM"
                            putExtra("alarmId", id)
                            putExtra("title", title)
                            putExtra("message", message)
                            putExtra("soundType", soundType)
                        }
                        // The request code is id.hashCode(), so scheduling the same id again
                        // refers to the same PendingIntent; FLAG_UPDATE_CURRENT refreshes its
                        // extras and AlarmManager replaces the earlier alarm.
                        val pendingIntent = PendingIntent.getBroadcast(
                            this,
                            id.hashCode(),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                        // Activity opened from the system's alarm clock info
                        val showActivityIntent = Intent(this, MainActivity::class.java)
                        // Opened when the user taps the alarm shown by the system's alarm clock
                        // UI; it uses request code id.hashCode() + 2 and points at this activity.
                        val showActivityPendingIntent = PendingIntent.getActivity(
                            this,
                            id.hashCode() + 2,
                            showActivityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                        try {
                            // setAlarmClock is tried first; if it throws, the exact idle-allowed
                            // alarm below is used, and false is returned only if both fail.
                            val alarmClockInfo = AlarmManager.AlarmClockInfo(timeMillis, showActivityPendingIntent)
                            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
                            result.success(true)
                        } catch (e: Exception) {
                            try {
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent)
                                result.success(true)
                            } catch (ex: Exception) {
                                result.success(false)
                            }
                        }
                    } else {
                        result.success(false)
                    }
                }
                "cancelAlarm" -> {
                    val id = call.argument<String>("id") ?: "alarm_0"
                    // No extras are set because PendingIntent matching ignores extras: the same
                    // component, action and request code id.hashCode() are enough to find the
                    // PendingIntent built by scheduleAlarm.
                    val intent = Intent(this, AlarmReceiver::class.java).apply {
                        action = "com.dalvivia.adhdflow.ACTION_TRIGGER_ALARM"
                    }
                    // FLAG_NO_CREATE returns null when no such PendingIntent exists, so cancelling
                    // an unknown id does nothing.
                    val pendingIntent = PendingIntent.getBroadcast(
                        this,
                        id.hashCode(),
                        intent,
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                    )
                    if (pendingIntent != null && alarmManager != null) {
                        alarmManager.cancel(pendingIntent)
                        // Cancelling the PendingIntent too makes a later FLAG_NO_CREATE lookup for
                        // this id return null.
                        pendingIntent.cancel()
                    }
                    // The reply is true even when nothing was found to cancel.
                    result.success(true)
                }
                "scheduleDailyNotification" -> {
                    val id = call.argument<String>("id") ?: "daily_nudge_tasks"
                    val timeMillis = call.argument<Long>("timeMillis") ?: 0L
                    val hourOfDay = call.argument<Int>("hour") ?: 8
                    val minuteOfHour = call.argument<Int>("minute") ?: 30
                    // Window bounds default to -1 when absent and are passed through to
                    // AlarmReceiver.scheduleDailyAlarm unchanged.
                    val windowStartMinutes = call.argument<Int>("windowStartMinutes") ?: -1
                    val windowEndMinutes = call.argument<Int>("windowEndMinutes") ?: -1
                    val title = call.argument<String>("title") ?: "🎯 Today's Focus & Streak Quota"
                    val message = call.argument<String>("message") ?: "Time for your daily flow!"
                    val categoryName = call.argument<String>("category") ?: "TanFlows Daily"

                    // As with scheduleAlarm, the first trigger time must be in the future,
                    // otherwise nothing is scheduled and the reply is false.
                    if (timeMillis > System.currentTimeMillis()) {
                        AlarmReceiver.scheduleDailyAlarm(
                            applicationContext,
                            id,
                            timeMillis,
                            hourOfDay,
                            minuteOfHour,
                            title,
                            message,
                            categoryName,
                            windowStartMinutes,
                            windowEndMinutes
                        )
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }
                "cancelDailyNotification" -> {
                    val id = call.argument<String>("id") ?: "daily_nudge_tasks"
                    // Cancellation matches on this action, the receiver component and
                    // id.hashCode(), so it finds only a PendingIntent that
                    // AlarmReceiver.scheduleDailyAlarm created with the same three values.
                    val intent = Intent(this, AlarmReceiver::class.java).apply {
                        action = "com.dalvivia.adhdflow.ACTION_DAILY_NOTIFICATION"
                    }
                    val pendingIntent = PendingIntent.getBroadcast(
                        this,
                        id.hashCode(),
                        intent,
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                    )
                    if (pendingIntent != null && alarmManager != null) {
                        alarmManager.cancel(pendingIntent)
                        pendingIntent.cancel()
                    }
                    result.success(true)
                }
                "triggerImmediateNotification" -> {
                    val id = call.argument<String>("id") ?: "daily_nudge_preview"
                    val title = call.argument<String>("title") ?: "🎯 Today's Focus & Streak Quota"
                    val message = call.argument<String>("message") ?: "Time for your daily flow!"
                    val categoryName = call.argument<String>("category") ?: "TanFlows Daily"
                    // Posts at once through the same helper the daily alarm uses, with no
                    // scheduling and no time check.
                    AlarmReceiver.postDailyNotification(applicationContext, id, title, message, categoryName)
                    result.success(true)
                }
                "setShowWhenLocked" -> {
                    val show = call.argument<Boolean>("show") ?: false
                    // The window change is posted to the UI thread, and the reply is sent without
                    // waiting for it to run.
                    runOnUiThread {
                        applyShowWhenLocked(show)
                    }
                    result.success(true)
                }
                "stopActiveAlarm" -> {
                    AlarmSoundService.stop(this)
                    result.success(true)
                }
                "stopPreviewRingtone" -> {
                    stopPreviewAudio()
                    result.success(true)
                }
                "isAlarmRinging" -> {
                    // The reply is a map built from AlarmSoundService's current values, so Dart
                    // can show the ringing alarm after reopening.
                    result.success(
                        mapOf(
                            "isRinging" to AlarmSoundService.isRinging(),
                            "title" to AlarmSoundService.getActiveAlarmTitle(),
                            "alarmId" to AlarmSoundService.getActiveAlarmId(),
                        )
                    )
                }
                "previewRingtone" -> {
                    val uriStr = call.argument<String>("uri")
                    try {
                        stopPreviewAudio()
                        // An empty URI means the device default, tried in order: alarm, then
                        // ringtone, then notification sound; if all are null, nothing plays and
                        // the reply is still true.
                        val ringtoneUri = if (uriStr.isNullOrEmpty()) {
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        } else {
                            Uri.parse(uriStr)
                        }
                        if (ringtoneUri != null) {
                            try {
                                // The sound is played with alarm usage attributes, so it follows
                                // the alarm volume. A failure to load or play is swallowed and
                                // leaves previewRingtone null.
                                previewRingtone = RingtoneManager.getRingtone(applicationContext, ringtoneUri)?.apply {
                                    audioAttributes = AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build()
                                    play()
                                }
                            } catch (_: Throwable) {
                            }
                        }
                        result.success(true)
                    } catch (e: Throwable) {
                        // Only a failure outside the inner block, such as a bad URI string, clears
                        // any sound and answers false.
                        stopPreviewAudio()
                        result.success(false)
                    }
                }
                "pickDeviceRingtone" -> {
                    try {
                        stopPreviewAudio()
                        val lang = NativeL10n.resolveLang(applicationContext)
                        val ringtoneIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            // The picker lists alarm and ringtone sounds, offers the default entry
                            // and hides the silent option; its title comes from NativeL10n.
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM or RingtoneManager.TYPE_RINGTONE)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, NativeL10n.selectAlarmSoundTitle(lang))
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // True only means the picker opened; the choice arrives later in
                        // onActivityResult, which calls onRingtonePicked on the alarm channel.
                        startActivityForResult(ringtoneIntent, REQUEST_CODE_RINGTONE)
                        result.success(true)
                    } catch (e: Throwable) {
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Foreground Routine Timer Channel
        routineTimerChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ROUTINE_TIMER_CHANNEL)
        routineTimerChannel?.setMethodCallHandler {
            call, result ->
            // Converts the Dart step list into a JSON array of {title, targetDurationSeconds}.
            fun serializeStepsPayload(steps: List<*>?): String? {
                if (steps == null) return null
                val array = JSONArray()
                for (step in steps) {
                    if (step is Map<*, *>) {
                        val stepJson = JSONObject()
                        stepJson.put("title", step["title"]?.toString() ?: "")
                        stepJson.put("targetDurationSeconds", (step["targetDurationSeconds"] as? Number)?.toInt() ?: 60)
                        array.put(stepJson)
                    }
                }
                return array.toString()
            }

            when (call.method) {
                "getTimerState", "consumeRuntimeSyncState" -> {
                    // Both names return the same RoutineTimerService.getTimerState snapshot.
                    result.success(RoutineTimerService.getTimerState(applicationContext))
                }
                "start", "update" -> {
                    // An explicit sessionType wins; otherwise the isRoutineSession flag picks
                    // between routine and focus_sprint.
                    val sessionType = call.argument<String>("sessionType") ?: if (call.argument<Boolean>("isRoutineSession") == true) "routine" else "focus_sprint"
                    // sessionId falls back to routineId, then to an empty string.
                    val sessionId = call.argument<String>("sessionId") ?: call.argument<String>("routineId") ?: ""
                    val routineName = call.argument<String>("routineName") ?: "Routine"
                    val stepTitle = call.argument<String>("stepTitle") ?: "Active Step"
                    val stepIndex = call.argument<Int>("stepIndex") ?: 0
                    val totalSteps = call.argument<Int>("totalSteps") ?: 1
                    val remainingSeconds = call.argument<Int>("remainingSeconds") ?: 0
                    // Without an explicit target, the current remaining time is used as the step's
                    // full duration.
                    val targetDurationSeconds = call.argument<Int>("targetDurationSeconds") ?: remainingSeconds
                    val bonusSeconds = call.argument<Int>("bonusSeconds") ?: 0
                    val isPaused = call.argument<Boolean>("isPaused") ?: false
                    val overtimeSeconds = call.argument<Int>("overtimeSeconds") ?: 0
                    val isOvertime = call.argument<Boolean>("isOvertime") ?: false
                    val autoPlay = call.argument<Boolean>("autoPlay") ?: false
                    // The phase default follows the resolved session type: routine_step for
                    // routines and focus for everything else.
                    val phase = call.argument<String>("phase") ?: if (sessionType == "routine") "routine_step" else "focus"
                    // Read as Number and widened to Long so the value is accepted whether the
                    // codec delivers it as Int or Long.
                    val actionRevision = call.argument<Number>("actionRevision")?.toLong() ?: 0L
                    val stepsPayload = call.argument<List<*>>("stepsPayload")
                    val stepsJson = serializeStepsPayload(stepsPayload)
                    // Defaults are 1500 s focus, 300 s break and 660 s cool-down; the titles and
                    // template stay null when absent.
                    val marathonFocusDurationSeconds = call.argument<Int>("marathonFocusSeconds") ?: 25 * 60
                    val marathonBreakDurationSeconds = call.argument<Int>("marathonBreakSeconds") ?: 5 * 60
                    val marathonCoolDownDurationSeconds = call.argument<Int>("marathonCoolDownSeconds") ?: 11 * 60
                    val marathonFocusTitle = call.argument<String>("marathonFocusTitle")
                    val marathonBreakTitle = call.argument<String>("marathonBreakTitle")
                    val marathonCoolDownTitle = call.argument<String>("marathonCoolDownTitle")
                    val marathonSessionTemplate = call.argument<String>("marathonSessionTemplate")

                    // start and update take the same argument list, and only the called method
                    // decides which service entry point receives it.
                    if (call.method == "start") {
                        RoutineTimerService.start(
                            applicationContext,
                            sessionType,
                            sessionId,
                            routineName,
                            stepTitle,
                            stepIndex,
                            totalSteps,
                            remainingSeconds,
                            targetDurationSeconds,
                            bonusSeconds,
                            isPaused,
                            overtimeSeconds,
                            isOvertime,
                            autoPlay,
                            phase,
                            actionRevision,
                            stepsJson,
                            marathonFocusDurationSeconds,
                            marathonBreakDurationSeconds,
                            marathonCoolDownDurationSeconds,
                            marathonFocusTitle,
                            marathonBreakTitle,
                            marathonCoolDownTitle,
                            marathonSessionTemplate,
                        )
                    } else {
                        RoutineTimerService.update(
                            applicationContext,
                            sessionType,
                            sessionId,
                            routineName,
                            stepTitle,
                            stepIndex,
                            totalSteps,
                            remainingSeconds,
                            targetDurationSeconds,
                            bonusSeconds,
                            isPaused,
                            overtimeSeconds,
                            isOvertime,
                            autoPlay,
                            phase,
                            actionRevision,
                            stepsJson,
                            marathonFocusDurationSeconds,
                            marathonBreakDurationSeconds,
                            marathonCoolDownDurationSeconds,
                            marathonFocusTitle,
                            marathonBreakTitle,
                            marathonCoolDownTitle,
                            marathonSessionTemplate,
                        )
                    }
                    result.success(true)
                }
                "stop" -> {
                    val actionRevision = call.argument<Number>("actionRevision")?.toLong() ?: 0L
                    // The revision from Dart goes along with the stop request; a missing one is
                    // sent as 0.
                    RoutineTimerService.stop(applicationContext, actionRevision)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // TTS Channel
        ttsChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, TTS_CHANNEL)
        ttsChannel?.setMethodCallHandler {
            call, result ->
            when (call.method) {
                "speak" -> {
                    val text = call.argument<String>("text") ?: ""
                    val rate = (call.argument<Double>("rate") ?: 1.0).toFloat()
                    // Nothing is spoken, and the reply is false, before onInit has succeeded or
                    // when the text is empty.
                    if (isTtsInitialized && text.isNotEmpty()) {
                        try {
                            textToSpeech?.setSpeechRate(rate)
                            // QUEUE_FLUSH cuts off any announcement still playing; the utterance
                            // id carries a timestamp so each call gets its own id.
                            textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "announcement_${System.currentTimeMillis()}")
                            result.success(true)
                        } catch (e: Throwable) {
                            result.success(false)
                        }
                    } else {
                        result.success(false)
                    }
                }
                "stop" -> {
                    try {
                        textToSpeech?.stop()
                    } catch (_: Throwable) {}
                    result.success(true)
                }
                "setLanguage" -> {
                    val localeStr = call.argument<String>("locale") ?: "en-US"
                    if (isTtsInitialized) {
                        try {
                            val locale = Locale.forLanguageTag(localeStr)
                            val setResult = textToSpeech?.setLanguage(locale)
                            // Success means the engine neither lacks data for nor rejects the
                            // locale parsed from the BCP 47 tag, such as en-US.
                            result.success(setResult != TextToSpeech.LANG_MISSING_DATA && setResult != TextToSpeech.LANG_NOT_SUPPORTED)
                        } catch (e: Throwable) {
                            result.success(false)
                        }
                    } else {
                        result.success(false)
                    }
                }
                "isAvailable" -> {
                    // Reports whether onInit succeeded with a usable language.
                    result.success(isTtsInitialized)
                }
                else -> result.notImplemented()
            }
        }

        // Home Screen Widget Channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, WIDGET_CHANNEL).setMethodCallHandler {
            call, result ->
            when (call.method) {
                "pinHomeWidget" -> {
                    try {
                        // Pinning needs API 26 and a launcher that supports pin requests;
                        // otherwise the reply is false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
                            val componentName = ComponentName(applicationContext, TanFlowsWidgetProvider::class.java)
                            if (appWidgetManager.isRequestPinAppWidgetSupported) {
                                // The returned value only says whether the pin request was sent to
                                // the launcher, not whether the user placed the widget.
                                val success = appWidgetManager.requestPinAppWidget(componentName, null, null)
                                result.success(success)
                            } else {
                                result.success(false)
                            }
                        } else {
                            result.success(false)
                        }
                    } catch (e: Throwable) {
                        result.success(false)
                    }
                }
                "updateWidget" -> {
                    // Every field has a default, so the widget always receives a complete set of
                    // values even from a partial update.
                    val top3Json = call.argument<String>("top3Json") ?: "[]"
                    val routineId = call.argument<String>("routineId") ?: ""
                    val routineName = call.argument<String>("routineName") ?: ""
                    val isRoutineRunning = call.argument<Boolean>("isRoutineRunning") ?: false
                    val activeStepTitle = call.argument<String>("activeStepTitle") ?: ""
                    val isLoading = call.argument<Boolean>("isLoading") ?: false
                    val streakDays = call.argument<Int>("streakDays") ?: 0
                    val streakQuotaText = call.argument<String>("streakQuotaText") ?: "0/3T • 0/2R"
                    // The language comes from the languageCode argument through NativeL10n, and
                    // every missing label falls back to NativeL10n text in that language.
                    val langCode = NativeL10n.resolveLang(applicationContext, call.argument<String>("languageCode"))
                    val streakBadgeText = call.argument<String>("streakBadgeText")
                        ?: NativeL10n.widgetStreakBadgeFallback(langCode, streakDays, streakQuotaText)
                    val tasksHeaderText = call.argument<String>("tasksHeaderText")
                        ?: NativeL10n.widgetTasksHeader(langCode)
                    val emptyTasksText = call.argument<String>("emptyTasksText")
                        ?: NativeL10n.widgetEmptyTasks(langCode)
                    val loadingTasksText = call.argument<String>("loadingTasksText")
                        ?: NativeL10n.widgetLoadingTasks(langCode)
                    val syncText = call.argument<String>("syncText")
                        ?: NativeL10n.widgetSyncIndicator(langCode)
                    val isPro = call.argument<Boolean>("isPro") ?: false
                    val isDirectStore = call.argument<Boolean>("isDirectStore") ?: false
                    val lockedTitleText = call.argument<String>("lockedTitleText")
                        ?: NativeL10n.widgetProLockedTitle(langCode)
                    val lockedSubtitleText = call.argument<String>("lockedSubtitleText")
                        ?: NativeL10n.widgetProLockedSubtitle(langCode)
                    
                    // The widget state lives in its own preferences file, read by the widget
                    // provider rather than by Flutter.
                    val prefs = getSharedPreferences("tanflows_widget_prefs", Context.MODE_PRIVATE)
                    // commit() writes synchronously, so the values are on disk before
                    // updateAllWidgets runs below; the timestamp records when this update was
                    // stored.
                    prefs.edit()
                        .putString("top3_tasks", top3Json)
                        .putString("routine_id", routineId)
                        .putString("routine_name", routineName)
                        .putBoolean("is_routine_running", isRoutineRunning)
                        .putString("active_step_title", activeStepTitle)
                        .putBoolean("is_loading", isLoading)
                        .putInt("streak_days", streakDays)
                        .putString("streak_quota_text", streakQuotaText)
                        .putString("lang_code", langCode)
                        .putString("streak_badge_text", streakBadgeText)
                        .putString("tasks_header_text", tasksHeaderText)
                        .putString("empty_tasks_text", emptyTasksText)
                        .putString("loading_tasks_text", loadingTasksText)
                        .putString("sync_text", syncText)
                        .putBoolean("is_pro", isPro)
                        .putBoolean("is_direct_store", isDirectStore)
                        .putString("locked_title_text", lockedTitleText)
                        .putString("locked_subtitle_text", lockedSubtitleText)
                        .putLong("timestamp_millis", System.currentTimeMillis())
                        .commit()
                    
                    // Widgets are redrawn only after all values are saved.
                    TanFlowsWidgetProvider.updateAllWidgets(applicationContext)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // Backup Save-As (SAF) Channel for direct storage exports & open
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, BACKUP_SAF_CHANNEL).setMethodCallHandler {
            call, result ->
            // While a picker is still open its reply stays pending, and another export or import
            // is refused.
            if (call.method in listOf("exportFileSAF", "importFileSAF") && safResultCallback != null) {
                result.error("SAF_BUSY", "An export or import is already pending", null)
                return@setMethodCallHandler
            }
            when (call.method) {
                "exportFileSAF" -> {
                    // The Dart reply is kept instead of answered now; onActivityResult completes
                    // it once the user picks a destination or cancels.
                    safResultCallback = result
                    val filename = call.argument<String>("filename") ?: "tanflows_backup.tanflows"
                    // A missing filename becomes tanflows_backup.tanflows, and missing bytes stay
                    // null, which makes onActivityResult answer false.
                    pendingExportBytes = call.argument<ByteArray>("bytes")

                    try {
                        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "application/octet-stream"
                            putExtra(Intent.EXTRA_TITLE, filename)
                        }
                        // If the document picker cannot be started, the stored reply and bytes are
                        // cleared so a later result cannot match this request.
                        startActivityForResult(intent, REQUEST_CODE_SAF_EXPORT)
                    } catch (e: Exception) {
                        safResultCallback?.error("SAF_EXPORT_FAILED", e.message, null)
                        safResultCallback = null
                        pendingExportBytes = null
                    }
                }
                "importFileSAF" -> {
                    // Import reuses the same callback field, so only one export or import can be
                    // pending at a time.
                    safResultCallback = result
                    try {
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            // Any file type is allowed; the content is read as raw bytes in
                            // onActivityResult.
                            type = "*/*"
                        }
                        startActivityForResult(intent, REQUEST_CODE_SAF_IMPORT)
                    } catch (e: Exception) {
                        safResultCallback?.error("SAF_IMPORT_FAILED", e.message, null)
                        safResultCallback = null
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Deep-Link channel: marks the Dart side as ready and hands over the queued deep link,
        // and opens external URLs.
        deepLinkChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEEP_LINK_CHANNEL)
        // A new engine starts not ready, so any links that arrive before its Dart side asks for
        // them are queued.
        isFlutterDeepLinkReady = false
        deepLinkChannel?.setMethodCallHandler {
            call, result ->
            when (call.method) {
                "getInitialDeepLink", "consumePendingDeepLink" -> {
                    // Either call marks Dart as ready and hands over the queued link once,
                    // clearing the slot; an empty queue answers null.
                    isFlutterDeepLinkReady = true
                    val pending = pendingDeepLinkUri
                    pendingDeepLinkUri = null
                    result.success(pending)
                }
                "openUrl" -> {
                    // An empty or missing URL answers false without launching anything.
                    val urlString = call.argument<String>("url")
                    if (urlString.isNullOrEmpty()) {
                        result.success(false)
                    } else {
                        try {
                            // Opened as a new task with ACTION_VIEW; the reply is false when no
                            // app can handle the URI or the launch throws.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            startActivity(intent)
                            result.success(true)
                        } catch (e: Throwable) {
                            result.success(false)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles results in request-code order: ringtone picker, backup export, backup import.
        // Each branch answers the waiting Dart side exactly once.
        if (requestCode == REQUEST_CODE_RINGTONE) {
            try {
                if (resultCode == RESULT_OK && data != null) {
                    val uri: Uri? = try {
                        // On API 33 and later the type-safe getter is used; older versions use the
                        // deprecated one. A lookup failure is treated as no selection.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                        }
                    } catch (_: Throwable) {
                        null
                    }
                    if (uri != null) {
                        // If it's a SAF URI, take read permissions
                        try {
                            // A persistable read permission is taken only when the result intent
                            // carries the read grant flag, so the chosen sound stays readable
                            // after restarts.
                            val takeFlags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            if (takeFlags != 0) {
                                contentResolver.takePersistableUriPermission(uri, takeFlags)
                            }
                        } catch (_: Throwable) {
                            // ignore permission persist failure
                        }

                        val resolvedLang = NativeL10n.resolveLang(applicationContext)
                        // Starts from a localized fallback name and replaces it with the
                        // ringtone's own title when one can be read.
                        var titleStr = NativeL10n.deviceAlarmFallbackName(resolvedLang)
                        try {
                            val ringtone = RingtoneManager.getRingtone(applicationContext, uri)
                            if (ringtone != null) {
                                titleStr = ringtone.getTitle(applicationContext) ?: NativeL10n.deviceAlarmFallbackName(resolvedLang)
                            }
                        } catch (_: Throwable) {}

                        try {
                            // Save to flutter SharedPreferences directly
                            val prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                            // Keys carry the flutter. prefix used by the shared_preferences
                            // plugin, so Dart reads them as alarm_ringtone_uri and
                            // alarm_sound_name.
                            prefs.edit()
                                .putString("flutter.alarm_ringtone_uri", uri.toString())
                                .putString("flutter.alarm_sound_name", titleStr)
                                .apply()
                        } catch (_: Throwable) {}

                        try {
                            // Sends the URI and title back on the alarm channel; every other
                            // outcome, such as no URI, a cancelled picker or any exception, sends
                            // null instead, so Dart always gets an answer.
                            alarmChannel?.invokeMethod("onRingtonePicked", mapOf(
                                "uri" to uri.toString(),
                                "title" to titleStr
                            ))
                        } catch (_: Throwable) {}
                    } else {
                        try {
                            alarmChannel?.invokeMethod("onRingtonePicked", null)
                        } catch (_: Throwable) {}
                    }
                } else {
                    try {
                        alarmChannel?.invokeMethod("onRingtonePicked", null)
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {
                try {
                    alarmChannel?.invokeMethod("onRingtonePicked", null)
                } catch (_: Throwable) {}
            }
        } else if (requestCode == REQUEST_CODE_SAF_EXPORT) {
            // The callback and bytes are taken and cleared first, so this result is handled only
            // once even if writing fails.
            val callback = safResultCallback
            safResultCallback = null
            val bytesToExport = pendingExportBytes
            pendingExportBytes = null

            // Bytes are written only when the user chose a destination and bytes were supplied; a
            // cancel answers false.
            if (resultCode == RESULT_OK && data?.data != null && bytesToExport != null) {
                try {
                    // The stream is closed by use after writing; a write failure is reported as
                    // SAF_WRITE_ERROR.
                    contentResolver.openOutputStream(data.data!!)?.use { os ->
                        os.write(bytesToExport)
                    }
                    callback?.success(true)
                } catch (e: Exception) {
                    callback?.error("SAF_WRITE_ERROR", e.message, null)
                }
            } else {
                callback?.success(false)
            }
        } else if (requestCode == REQUEST_CODE_SAF_IMPORT) {
            // The stored callback is cleared before reading, so a later import starts clean.
            val callback = safResultCallback
            safResultCallback = null

            if (resultCode == RESULT_OK && data?.data != null) {
                try {
                    var bytes: ByteArray? = null
                    contentResolver.openInputStream(data.data!!)?.use { ins ->
                        val buffer = ByteArrayOutputStream(maxOf(8192, ins.available()))
                        var bytesRead: Int
                        val chunk = ByteArray(8192)
                        // Reads 8 KB chunks until read returns -1 at end of stream; each chunk
                        // adds only the bytes actually read.
                        while (ins.read(chunk).also { bytesRead = it } >= 0) {
                            buffer.write(chunk, 0, bytesRead)
                        }
                        bytes = buffer.toByteArray()
                    }
                    // Dart receives the file bytes, or null if the stream could not be opened; a
                    // cancelled picker also answers null.
                    callback?.success(bytes)
                } catch (e: Exception) {
                    callback?.error("SAF_READ_ERROR", e.message, null)
                }
            } else {
                callback?.success(null)
            }
        }
    }

    /**
     * Listens for the timer-state broadcast and pushes a fresh snapshot to Dart; a null state is
     * not forwarded.
     */
    private val routineActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.dalvivia.adhdflow.ACTION_TIMER_STATE_CHANGED") {
                val state = RoutineTimerService.getTimerState(applicationContext)
                if (state != null) {
                    routineTimerChannel?.invokeMethod("onNativeTimerStateChanged", state)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears any show-when-locked setting left in effect, so the activity does not start over
        // the lock screen unless Dart asks for it.
        applyShowWhenLocked(false)

        // Consume the launch deep link once; a recreated activity (savedInstanceState != null)
        // does not replay it. Later deep links arrive through onNewIntent.
        if (savedInstanceState == null) {
            val initialDeepLink = extractAndConsumeDeepLinkUri(intent)
            if (initialDeepLink != null) {
                dispatchOrQueueDeepLink(initialDeepLink)
            }
        }

        try {
            // Creation only starts initialization; the engine is usable only after onInit reports
            // success.
            textToSpeech = TextToSpeech(applicationContext, this)
        } catch (_: Throwable) {}

        try {
            val filter = IntentFilter().apply {
                addAction("com.dalvivia.adhdflow.ACTION_TIMER_STATE_CHANGED")
            }
            // On API 33 and later the receiver is registered as not exported, so it only gets
            // broadcasts from this app; older versions use the plain registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(routineActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(routineActionReceiver, filter)
            }
        } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        // Releases the preview sound, the receiver and the speech engine; each step is guarded so
        // one failure does not skip the rest.
        stopPreviewAudio()
        try {
            unregisterReceiver(routineActionReceiver)
        } catch (_: Throwable) {}
        try {
            textToSpeech?.stop()
            textToSpeech?.shutdown()
        } catch (_: Throwable) {}

        try {
            // Reads Flutter's saved session keys, stored with the flutter. prefix, to tell whether
            // a routine or focus session is still active.
            val prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            val routineJson = prefs.getString("flutter.tanflows_active_routine_session_v1", null)
            val focusJson = prefs.getString("flutter.active_focus_session_v1", null)
            // The timer service is stopped only when neither saved session exists, so an active
            // session keeps running after the activity is destroyed.
            if (routineJson.isNullOrEmpty() && focusJson.isNullOrEmpty()) {
                RoutineTimerService.stop(applicationContext)
            }
        } catch (_: Throwable) {}

        super.onDestroy()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                val lang = NativeL10n.resolveLang(applicationContext)
                // Picks the speech language from the app language: de, ar and ja get their
                // regional locales, and anything else uses US English.
                val ttsLocale = when (lang) {
                    "de" -> Locale.forLanguageTag("de-DE")
                    "ar" -> Locale.forLanguageTag("ar-SA")
                    "ja" -> Locale.forLanguageTag("ja-JP")
                    else -> Locale.US
                }
                val result = textToSpeech?.setLanguage(ttsLocale)
                // The engine counts as ready only when the chosen locale has data and is
                // supported.
                isTtsInitialized = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
            } catch (_: Throwable) {
                isTtsInitialized = false
            }
        } else {
            isTtsInitialized = false
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads see the newest one, whose extras are then
        // consumed.
        setIntent(intent)
        // singleTop deep links use the same normalization path as cold launch above.
        val newLink = extractAndConsumeDeepLinkUri(intent)
        if (newLink != null) {
            dispatchOrQueueDeepLink(newLink)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop: the timer service is told each time the activity becomes visible.
        RoutineTimerService.notifyAppForegroundChanged(applicationContext, true)
    }

    override fun onStop() {
        super.onStop()
        // `isChangingConfigurations` is true during rotation / locale / font-scale changes, where the
        // Activity is immediately recreated - briefly "stopping" it - so we must not mistake that for
        // the user actually leaving the app. Only a real background transition counts.
        if (!isChangingConfigurations) {
            RoutineTimerService.notifyAppForegroundChanged(applicationContext, false)
        }
    }
}
