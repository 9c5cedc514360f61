package com.dalvivia.adhdflow

import android.app.Notification
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {

    @After
    fun tearDown() = Host.reset()

    private fun receive(action: String, extras: Intent.() -> Unit = {}) {
        AlarmReceiver().onReceive(app, Intent(action).apply(extras))
        Host.settle()
    }

    /** A local time on Tuesday 2026-12-15 (ISO weekday 2). */
    private fun tuesday(hour: Int, minute: Int = 0): Calendar = Calendar.getInstance().apply {
        clear()
        set(2026, Calendar.DECEMBER, 15, hour, minute)
    }

    private fun Long.cal(): Calendar = Calendar.getInstance().apply { timeInMillis = this@cal }

    private fun minuteOfDay(millis: Long) = millis.cal().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    private fun dayOf(millis: Long) = millis.cal().get(Calendar.DAY_OF_MONTH)

    private fun todayKey() = AlarmReceiver.dateKeyForCalendar(Calendar.getInstance())

    @Test
    fun dailyNudgePostsOnceAndSchedulesTomorrow() {
        receive(AlarmReceiver.ACTION_DAILY_NOTIFICATION) {
            putExtra("nudgeId", "daily_nudge_motivation")
            putExtra("title", "Midday")
            putExtra("message", "Keep going")
        }

        val posted = notifications().single()
        assertEquals("Midday", posted.title())
        assertEquals("Keep going", posted.text())
        assertEquals(todayKey(), flutterPrefs().getString("flutter.daily_notif_last_fired_daily_nudge_motivation", null))
        assertEquals(1L, flutterPrefs().getLong("flutter.daily_notif_day_count_${todayKey()}", 0))

        val next = alarms().single()
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), dayOf(next.triggerAtTime))
        assertTrue(minuteOfDay(next.triggerAtTime) in 13 * 60 + 30..16 * 60 + 30)
        val rotation = AlarmReceiver.fiveDayRotationIndexForCalendar(next.triggerAtTime.cal())
        assertEquals(NativeL10n.dailyMiddayMsg("en", rotation), next.intent().getStringExtra("message"))
    }

    @Test
    fun dailyNudgeKeepsSlotSwitchOncePerSlotAndThreeADay() {
        val nudge: Intent.() -> Unit = { putExtra("nudgeId", "daily_nudge_tasks") }
        flutterPrefs().edit().putBoolean("flutter.daily_nudge_tasks_enabled_v1", false).commit()
        receive(AlarmReceiver.ACTION_DAILY_NOTIFICATION, nudge)
        assertTrue(notifications().isEmpty())
        assertTrue("a switched-off slot ends its chain", alarms().isEmpty())

        flutterPrefs().edit().putBoolean("flutter.daily_nudge_tasks_enabled_v1", true).commit()
        receive(AlarmReceiver.ACTION_DAILY_NOTIFICATION, nudge)
        receive(AlarmReceiver.ACTION_DAILY_NOTIFICATION, nudge)
        assertEquals("once per slot per day", 1, notifications().size)
        assertEquals(1L, flutterPrefs().getLong("flutter.daily_notif_day_count_${todayKey()}", 0))
        assertEquals("rescheduled all the same", 1, alarms().size)

        flutterPrefs().edit().putLong("flutter.daily_notif_day_count_${todayKey()}", 3).commit()
        receive(AlarmReceiver.ACTION_DAILY_NOTIFICATION) { putExtra("nudgeId", "daily_nudge_standout") }
        assertEquals("three a day at most", 1, notifications().size)
    }

    @Test
    fun firedRoutineAlarmRingsSchedulesNextAndStopButtonSilences() {
        flutterPrefs().edit().putString(
            "flutter.adhd_routines_v1",
            """[{"id":"r1","name":"Stretch","hasAlarm":true,"scheduledTime":"07:45","daysOfWeek":[1,2,3,4,5,6,7]}]"""
        ).commit()
        receive(AlarmReceiver.ACTION_TRIGGER_ALARM) {
            putExtra("alarmId", "routine_r1")
            putExtra("title", "Wake")
            putExtra("message", "Stretch now")
        }

        assertTrue(AlarmSoundService.isRinging())
        assertEquals("Wake", AlarmSoundService.getActiveAlarmTitle())
        assertEquals("routine_r1", AlarmSoundService.getActiveAlarmId())
        val ringing = notifications().single()
        assertEquals("Wake", ringing.title())
        assertEquals("Stretch now", ringing.text())
        assertEquals("Alarm Active", ringing.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        val stop = ringing.actions.single()
        assertEquals("STOP ALARM", stop.title)

        val next = alarms().single()
        assertEquals("routine_r1", next.intent().getStringExtra("alarmId"))
        assertEquals("⏰ Routine: Stretch", next.intent().getStringExtra("title"))
        assertEquals(7 * 60 + 45, minuteOfDay(next.triggerAtTime))
        assertTrue(next.triggerAtTime > System.currentTimeMillis())

        stop.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AlarmSoundService.isRinging())
        assertNull(AlarmSoundService.getActiveAlarmTitle())
        assertNull(AlarmSoundService.getActiveAlarmId())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun bootReschedulesEnabledSlotsAndLiveAlarmsOnlyAndRedrawsWidgets() {
        flutterPrefs().edit()
            .putBoolean("flutter.daily_nudge_evening_enabled_v1", false)
            .putString(
                "flutter.adhd_routines_v1",
                """[{"id":"r1","name":"Stretch","hasAlarm":true,"scheduledTime":"07:45"},
                   {"id":"r2","name":"Old","hasAlarm":true,"isArchived":true},
                   {"id":"r3","name":"Quiet","hasAlarm":false}]"""
            )
            .putString(
                "flutter.adhd_tasks_v1",
                """[{"id":"t1","title":"Call","hasAlarm":true,"scheduledTime":"09:30"},
                   {"id":"t2","title":"Done","hasAlarm":true,"scheduledTime":"09:30","isCompleted":true},
                   {"id":"t3","title":"Past","hasAlarm":true,"scheduledTime":"09:30","dueDate":"2020-01-01"},
                   {"id":"t4","title":"Silent","hasAlarm":false,"scheduledTime":"09:30"},
                   {"id":"t5","title":"No time","hasAlarm":true,"scheduledTime":"null"}]"""
            )
            .commit()
        val widgetId = placeWidget()
        app.getSharedPreferences(TanFlowsWidgetProvider.PREFS_NAME, 0).edit().putBoolean("is_loading", true).commit()

        receive(Intent.ACTION_BOOT_COMPLETED)

        val ids = alarms().map { it.intent().getStringExtra("nudgeId") ?: it.intent().getStringExtra("alarmId") }
        assertEquals(setOf("daily_nudge_tasks", "daily_nudge_motivation", "routine_r1", "task_t1"), ids.toSet())
        assertEquals(4, ids.size)
        val task = alarms().first { it.intent().getStringExtra("alarmId") == "task_t1" }
        assertEquals("Scheduled for 09:30", task.intent().getStringExtra("message"))
        assertEquals(android.view.View.VISIBLE, widgetView(widgetId, R.id.widget_tasks_loading).visibility)
    }

    @Test
    fun nextRoutineOccurrenceFollowsWeekdaysAndSkipsPastTimes() {
        val after = tuesday(9).timeInMillis
        assertEquals("today, still ahead", tuesday(10).timeInMillis, AlarmReceiver.nextRoutineOccurrenceMillis("10:00", setOf(2), after))
        assertEquals("past today, next listed day", tuesday(7, 45).apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis,
            AlarmReceiver.nextRoutineOccurrenceMillis("07:45", setOf(1, 3), after))
        assertEquals("past today, same weekday next week", tuesday(7, 45).apply { add(Calendar.DAY_OF_MONTH, 7) }.timeInMillis,
            AlarmReceiver.nextRoutineOccurrenceMillis("07:45", setOf(2), after))
        assertEquals("no weekdays: the next time of day", tuesday(7, 45).apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis,
            AlarmReceiver.nextRoutineOccurrenceMillis("07:45", emptySet(), after))
    }

    @Test
    fun randomizedWindowPicksInsideTheWindowAndMovesOnWhenSkippedOrPast() {
        val early = tuesday(0, 1).timeInMillis
        val today = AlarmReceiver.nextRandomizedWindowMillis("daily_nudge_tasks", 510, 690, early, seed = 7)
        assertEquals(15, dayOf(today.first))
        assertTrue(minuteOfDay(today.first) in 510..690)
        assertEquals(minuteOfDay(today.first), today.second * 60 + today.third)

        val skipped = AlarmReceiver.nextRandomizedWindowMillis("daily_nudge_tasks", 510, 690, early, 7, "2026-12-15")
        assertEquals(16, dayOf(skipped.first))
        assertTrue(minuteOfDay(skipped.first) in 510..690)

        val late = AlarmReceiver.nextRandomizedWindowMillis("daily_nudge_tasks", 510, 690, tuesday(23).timeInMillis, 7)
        assertEquals(16, dayOf(late.first))

        val inverted = AlarmReceiver.nextRandomizedWindowMillis("daily_nudge_standout", 600, 500, early)
        assertEquals(Triple(tuesday(10).timeInMillis, 10, 0), inverted)
    }

    @Test
    fun fiveDayRotationWrapsBeforeTheEpoch() {
        fun day(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m, d) }
        assertEquals(0, AlarmReceiver.fiveDayRotationIndexForCalendar(day(2026, 0, 1)))
        assertEquals(2, AlarmReceiver.fiveDayRotationIndexForCalendar(day(2025, 11, 29)))
        assertEquals(2, AlarmReceiver.fiveDayRotationIndexForCalendar(day(2026, 0, 8)))
    }
}
