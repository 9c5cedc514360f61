package com.dalvivia.adhdflow

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() {
        Host.reset()
        RoutineTimerService.notifyAppForegroundChanged(app, true)
    }

    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun inAnHour() = System.currentTimeMillis() + 3_600_000L

    private fun MainActivity.timerState() = dart("routine_timer", "getTimerState").value as Map<*, *>

    private fun MainActivity.startRoutine(revision: Long = 5L) = dart(
        "routine_timer", "start",
        mapOf("sessionType" to "routine", "sessionId" to "r1", "routineName" to "Morning", "stepTitle" to "Water",
            "totalSteps" to 3, "remainingSeconds" to 120, "actionRevision" to revision)
    )

    @Test
    fun dndNeedsPolicyAccessThenSetsTheAlarmsOnlyFilter() {
        val activity = launch()
        assertEquals(false, activity.dart("dnd", "isDndAccessGranted").value)
        assertEquals(false, activity.dart("dnd", "setDnd", mapOf("enable" to true)).value)
        assertEquals(true, activity.dart("dnd", "requestDndAccess").value)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        assertEquals(true, activity.dart("dnd", "setDnd", mapOf("enable" to true)).value)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notificationManager.currentInterruptionFilter)
        assertEquals(true, activity.dart("dnd", "setDnd", mapOf("enable" to false)).value)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)
        assertEquals("notImplemented", activity.dart("dnd", "toggle").kind)
    }

    @Test
    fun alarmPermissionsScheduleAndCancel() {
        val activity = launch()
        assertEquals(true, activity.dart("alarms", "requestPermissions").value)
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )

        val at = inAnHour()
        assertEquals(true, activity.dart("alarms", "scheduleAlarm", mapOf("id" to "wake", "timeMillis" to at, "title" to "Wake")).value)
        val alarm = alarms().single()
        assertEquals(at, alarm.alarmClockInfo!!.triggerTime)
        assertEquals(AlarmReceiver.ACTION_TRIGGER_ALARM, alarm.intent().action)
        assertEquals("Wake", alarm.intent().getStringExtra("title"))
        assertEquals("Time for your scheduled routine!", alarm.intent().getStringExtra("message"))
        assertEquals("wake", alarm.intent().getStringExtra("alarmId"))

        assertEquals(true, activity.dart("alarms", "cancelAlarm", mapOf("id" to "wake")).value)
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun scheduleAlarmRefusesAPastOrMissingTime() {
        val activity = launch()
        assertEquals(false, activity.dart("alarms", "scheduleAlarm", mapOf("id" to "a", "timeMillis" to System.currentTimeMillis() - 1000)).value)
        assertEquals(false, activity.dart("alarms", "scheduleAlarm", mapOf("id" to "a")).value)
        assertEquals(false, activity.dart("alarms", "scheduleDailyNotification", mapOf("id" to "daily_nudge_tasks")).value)
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun dailyNotificationIsScheduledCancelledAndPostedAtOnce() {
        val activity = launch()
        val at = inAnHour()
        assertEquals(true, activity.dart("alarms", "scheduleDailyNotification", mapOf("id" to "daily_nudge_tasks", "timeMillis" to at)).value)
        val alarm = alarms().single()
        assertEquals(at, alarm.triggerAtTime)
        assertEquals(AlarmReceiver.ACTION_DAILY_NOTIFICATION, alarm.intent().action)
        assertEquals(510, alarm.intent().getIntExtra("windowStartMinutes", 0))
        assertEquals(690, alarm.intent().getIntExtra("windowEndMinutes", 0))
        assertEquals(true, activity.dart("alarms", "cancelDailyNotification", mapOf("id" to "daily_nudge_tasks")).value)
        assertTrue(alarms().isEmpty())

        assertEquals(true, activity.dart("alarms", "triggerImmediateNotification", mapOf("title" to "Now", "message" to "Go", "category" to "Cat")).value)
        val posted = notifications().single()
        assertEquals("Now", posted.title())
        assertEquals("Go", posted.text())
        assertEquals("Cat", posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
    }

    @Test
    fun ringingAlarmIsReportedStoppedAndShownOverTheLockScreen() {
        val activity = launch()
        AlarmReceiver().onReceive(app, Intent(AlarmReceiver.ACTION_TRIGGER_ALARM).putExtra("alarmId", "task_t1").putExtra("title", "Call"))
        Host.settle()
        assertEquals(mapOf("isRinging" to true, "title" to "Call", "alarmId" to "task_t1"), activity.dart("alarms", "isAlarmRinging").value)
        assertEquals(true, activity.dart("alarms", "stopActiveAlarm").value)
        assertEquals(mapOf("isRinging" to false, "title" to null, "alarmId" to null), activity.dart("alarms", "isAlarmRinging").value)
        assertTrue(notifications().isEmpty())

        assertFalse(shadowOf(activity).showWhenLocked)
        assertEquals(true, activity.dart("alarms", "setShowWhenLocked", mapOf("show" to true)).value)
        assertTrue(shadowOf(activity).showWhenLocked)
        assertTrue(shadowOf(activity).turnScreenOn)
    }

    @Test
    fun pickedRingtoneIsSavedAndSentToDart() {
        val activity = launch()
        assertEquals(true, activity.dart("alarms", "previewRingtone", mapOf("uri" to "")).value)
        assertEquals(true, activity.dart("alarms", "stopPreviewRingtone").value)
        assertEquals(true, activity.dart("alarms", "pickDeviceRingtone").value)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
        assertEquals("Select Alarm Sound", request.intent.getCharSequenceExtra(RingtoneManager.EXTRA_RINGTONE_TITLE))

        val uri = Uri.parse("content://media/internal/audio/media/7")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri))
        assertEquals(uri.toString(), flutterPrefs().getString("flutter.alarm_ringtone_uri", null))
        val name = flutterPrefs().getString("flutter.alarm_sound_name", null)
        assertEquals("onRingtonePicked" to mapOf("uri" to uri.toString(), "title" to name), activity.sentToDart().last())

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("onRingtonePicked" to null, activity.sentToDart().last())
    }

    @Test
    fun routineTimerRunsFromDartAndPushesRefusedUpdates() {
        val activity = launch()
        assertEquals(true, activity.startRoutine(revision = 5L).value)
        val running = activity.timerState()
        assertEquals(true, running["isActive"])
        assertEquals("routine", running["sessionType"])
        assertTrue(running["remainingSeconds"] as Int in 118..120)
        assertEquals("MORNING (1/3)", notifications().single().title())

        assertEquals(true, activity.dart("routine_timer", "update", mapOf("remainingSeconds" to 30, "actionRevision" to 3)).value)
        val pushed = activity.sentToDart().single()
        assertEquals("onNativeTimerStateChanged", pushed.first)
        assertEquals(5L, (pushed.second as Map<*, *>)["actionRevision"])
        assertEquals(5L, (activity.dart("routine_timer", "consumeRuntimeSyncState").value as Map<*, *>)["actionRevision"])

        assertEquals(true, activity.dart("routine_timer", "stop", mapOf("actionRevision" to 6)).value)
        assertEquals(false, activity.timerState()["isActive"])
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun speechFollowsTheAppLanguageOnceTheEngineIsReady() {
        flutterPrefs().edit().putString("flutter.app_locale_code_v1", "de").commit()
        val activity = launch()
        assertEquals(false, activity.dart("tts", "isAvailable").value)
        assertEquals(false, activity.dart("tts", "speak", mapOf("text" to "Hallo")).value)

        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.GERMANY, shadowOf(engine).currentLanguage)
        assertEquals(true, activity.dart("tts", "isAvailable").value)
        assertEquals(true, activity.dart("tts", "speak", mapOf("text" to "Hallo", "rate" to 1.2)).value)
        assertEquals("Hallo", shadowOf(engine).lastSpokenText)
        assertEquals(false, activity.dart("tts", "setLanguage", mapOf("locale" to "fr-FR")).value)
        assertEquals(true, activity.dart("tts", "stop").value)
        assertTrue(shadowOf(engine).isStopped)
    }

    @Test
    fun updateWidgetStoresValuesAndRedrawsPlacedWidgets() {
        val activity = launch()
        val widget = placeWidget()
        val top = """[{"id":"x","title":"Pay rent","tier":"PRIORITY"}]"""
        assertEquals(true, activity.dart("widget", "updateWidget", mapOf("top3Json" to top, "streakDays" to 4, "streakQuotaText" to "1/3", "languageCode" to "de")).value)
        assertEquals("★ Pay rent", widgetText(widget, R.id.widget_task_1))
        assertEquals("⚡ 4T • 1/3", widgetText(widget, R.id.widget_streak_badge))
        assertEquals("AUFGABEN (PRIORITÄT • DRINGEND • OFFEN)", widgetText(widget, R.id.widget_tasks_header))

        assertEquals(false, activity.dart("widget", "pinHomeWidget").value)
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        assertEquals(true, activity.dart("widget", "pinHomeWidget").value)
    }

    @Test
    fun updateWidgetFillsEveryMissingValue() {
        launch().dart("widget", "updateWidget", emptyMap())
        val stored = app.getSharedPreferences(TanFlowsWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals("[]", stored.getString("top3_tasks", null))
        assertEquals("en", stored.getString("lang_code", null))
        assertEquals("⚡ 0D • 0/3T • 0/2R", stored.getString("streak_badge_text", null))
        assertEquals("Unlock TanFlows Pro", stored.getString("locked_title_text", null))
        assertEquals("Loading your tasks...", stored.getString("loading_tasks_text", null))
        assertFalse(stored.getBoolean("is_pro", true))
        assertTrue(stored.getLong("timestamp_millis", 0) > 0)
    }

    @Test
    fun backupExportWritesTheChosenDocumentAndImportReadsOne() {
        val activity = launch()
        val exported = activity.dart("backup_saf", "exportFileSAF", mapOf("filename" to "b.tanflows", "bytes" to byteArrayOf(1, 2, 3)))
        val create = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals("b.tanflows", create.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("SAF_BUSY", activity.dart("backup_saf", "importFileSAF").value)
        val target = Uri.parse("content://docs/b")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(target, written)
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(target))
        assertEquals(true, exported.value)
        assertArrayEquals(byteArrayOf(1, 2, 3), written.toByteArray())

        val imported = activity.dart("backup_saf", "importFileSAF")
        val open = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(activity.contentResolver).registerInputStream(target, ByteArrayInputStream(ByteArray(10_000) { it.toByte() }))
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, Intent().setData(target))
        assertArrayEquals(ByteArray(10_000) { it.toByte() }, imported.value as ByteArray)

        val cancelled = activity.dart("backup_saf", "exportFileSAF", mapOf("bytes" to byteArrayOf(1)))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, cancelled.value)
    }

    @Test
    fun launchLinkWaitsForDartAndLaterLinksAreSent() {
        val launchIntent = Intent(app, MainActivity::class.java)
            .putExtra("target_route", "routine_player").putExtra("session_type", "routine").putExtra("session_id", "r 1")
            .setData(Uri.parse("tanflows://today"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
        val activity = controller.get()
        assertEquals("tanflows://routine_player?session_type=routine&session_id=r%201", activity.dart("deep_link", "getInitialDeepLink").value)
        assertNull(activity.dart("deep_link", "consumePendingDeepLink").value)

        activity.flutterEngine!!.dartExecutor.binaryMessenger.dartHandlers["com.dalvivia.adhdflow/deep_link"] =
            MethodChannel.MethodCallHandler { _, result -> result.success(null) }
        controller.newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse("tanflows://tasks")))
        assertEquals("onDeepLink" to "tanflows://tasks", activity.sentToDart().last())
        assertNull(activity.dart("deep_link", "consumePendingDeepLink").value)

        assertEquals(true, activity.dart("deep_link", "openUrl", mapOf("url" to "https://example.org/help")).value)
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(false, activity.dart("deep_link", "openUrl").value)
    }

    @Test
    fun linksAreQueuedUntilDartAsksOrWhenDartHasNoHandler() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val activity = controller.get()
        controller.newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse("tanflows://early")))
        assertTrue("not sent before Dart asks", activity.sentToDart().isEmpty())
        assertEquals("tanflows://early", activity.dart("deep_link", "getInitialDeepLink").value)

        controller.newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse("tanflows://focus")))
        assertEquals("onDeepLink" to "tanflows://focus", activity.sentToDart().last())
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("target_route", " ").setData(Uri.parse(" ")))
        assertEquals(1, activity.sentToDart().size)
        assertEquals("re-queued after notImplemented", "tanflows://focus", activity.dart("deep_link", "consumePendingDeepLink").value)
        assertNull(activity.dart("deep_link", "consumePendingDeepLink").value)
    }

    @Test
    fun leavingTellsTheTimerAndDestroyStopsItUnlessDartSavedASession() {
        val kept = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        kept.get().startRoutine()
        kept.pause().stop()
        assertFalse(RoutineTimerService.isAppInForeground)
        kept.restart()
        assertTrue(RoutineTimerService.isAppInForeground)
        flutterPrefs().edit().putString("flutter.tanflows_active_routine_session_v1", "{\"id\":\"r1\"}").commit()
        kept.pause().stop().destroy()
        Host.settle()
        assertEquals(true, RoutineTimerService.getTimerState(app)!!["isActive"])

        flutterPrefs().edit().remove("flutter.tanflows_active_routine_session_v1").commit()
        val stopped = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        stopped.get().startRoutine(revision = 9L)
        stopped.pause().stop().destroy()
        Host.settle()
        assertEquals(false, RoutineTimerService.getTimerState(app)!!["isActive"])
        assertFalse(RoutineTimerService.isRunning)
    }
}
