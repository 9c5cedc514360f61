/*
 * Schedules and handles the app's local alarms: three daily nudge notifications at seeded times
 * inside fixed windows, and exact alarm-clock alarms for user routines and tasks read from the
 * Flutter shared preferences store. Every broadcast enters through onReceive, which dispatches on
 * the intent action. Daily nudge broadcasts post a notification, subject to per-slot switches,
 * once per slot per day and at most three per day, and then always schedule the same slot for
 * tomorrow. Routine and task alarms start AlarmSoundService and chain the next routine occurrence,
 * while boot and package replacement rebuild every alarm. The companion object holds the time
 * calculations and AlarmManager wrappers, whose PendingIntent extras onReceive later reads back,
 * and daily bookkeeping lives in preference keys built from a local year-month-day key.
 */
package com.dalvivia.adhdflow

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import org.json.JSONArray

/**
 * Keeps no state of its own: every decision is made from the intent extras and shared preferences
 * at the moment of delivery.
 */
class AlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Daily and user alarms use distinct actions, so their PendingIntents never match each
         * other even when two ids hash to the same request code.
         */
        const val ACTION_DAILY_NOTIFICATION = "com.dalvivia.adhdflow.ACTION_DAILY_NOTIFICATION"
        const val ACTION_TRIGGER_ALARM = "com.dalvivia.adhdflow.ACTION_TRIGGER_ALARM"

        /**
         * postDailyNotification re-creates the channel under this id on every post, so changing
         * the id would leave the old channel behind in the system settings.
         */
        const val DAILY_CHANNEL_ID = "tanflows_daily_nudges_channel"

        /** Max daily nudge notifications per local calendar day. */
        const val MAX_DAILY_NOTIFICATIONS = 3

        /**
         * Only these three ids are scheduled or handled as daily nudges; scheduleDailyAlarm and
         * the daily branch of onReceive both return early for anything else, and any other id
         * falls into the evening case in defaultWindowMinutesForSlot and slotSalt.
         */
        private val CANONICAL_DAILY_SLOT_IDS = setOf(
            "daily_nudge_tasks",
            "daily_nudge_motivation",
            "daily_nudge_standout"
        )

        // ─── Calendar helpers ──────────────────────────────────────────────────────

        /** ISO weekday: Monday = 1 … Sunday = 7. */
        private fun isoWeekday(cal: java.util.Calendar): Int {
            // Calendar numbers Sunday as 1 through Saturday as 7, so Sunday maps to 7 and every
            // other day shifts down by one: Monday 2 becomes 1, Saturday 7 becomes 6.
            val d = cal.get(java.util.Calendar.DAY_OF_WEEK)
            return if (d == java.util.Calendar.SUNDAY) 7 else d - 1
        }

        // ─── Day-pick helpers ──────────────────────────────────────────────────────

        private fun mix31(x: Long): Int {
            // Scrambles the input into a non-negative 31-bit int by alternating xor-shifts with
            // multiplications, masking to 31 bits after each multiply; pickForDay takes the result
            // modulo span, which would give a negative offset for a negative value.
            var v = x and 0x7fffffffL
            v = v xor (v ushr 15)
            v = (v * 2246822519L) and 0x7fffffffL
            v = v xor (v ushr 13)
            v = (v * 3266489917L) and 0x7fffffffL
            v = v xor (v ushr 16)
            return (v and 0x7fffffffL).toInt()
        }

        /**
         * Zero-padded with Locale.US so the digits stay ASCII; the key is compared as a skip
         * marker and embedded in per-day preference key names, so writes and reads depend on this
         * exact format.
         */
        fun dateKeyForCalendar(cal: java.util.Calendar): String {
            val y = cal.get(java.util.Calendar.YEAR)
            val m = cal.get(java.util.Calendar.MONTH) + 1
            val d = cal.get(java.util.Calendar.DAY_OF_MONTH)
            return String.format(java.util.Locale.US, "%04d-%02d-%02d", y, m, d)
        }

        /**
         * Windows in minutes since midnight: 510..690 (08:30 to 11:30), 810..990 (13:30 to 16:30)
         * and 1170..1230 (19:30 to 20:30); any other id gets the evening window.
         */
        fun defaultWindowMinutesForSlot(id: String): Pair<Int, Int> = when (id) {
            "daily_nudge_tasks" -> 8 * 60 + 30 to 11 * 60 + 30
            "daily_nudge_motivation" -> 13 * 60 + 30 to 16 * 60 + 30
            else -> 19 * 60 + 30 to 20 * 60 + 30
        }

        /**
         * Index 0..4 that advances by one per calendar day, counted in whole days
         * since 2026-01-01 (date taken from [cal], computed in UTC).
         */
        fun fiveDayRotationIndexForCalendar(cal: java.util.Calendar): Int {
            // Copies only the local calendar date into a cleared UTC calendar, so both values sit
            // at UTC midnight and their difference is an exact multiple of a day, unaffected by
            // daylight-saving shifts in the local zone.
            val date = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
            date.clear()
            date.set(
                cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH),
                cal.get(java.util.Calendar.DAY_OF_MONTH),
            )
            val epoch = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
            epoch.clear()
            epoch.set(2026, 0, 1)
            // Integer division counts whole days; the result is negative for dates before the
            // epoch.
            val days = ((date.timeInMillis - epoch.timeInMillis) / 86_400_000L).toInt()
            // Wraps negatives into 0..4: days = -3 gives -3 % 5 = -3, plus 5 = 2, mod 5 = 2; days
            // = 7 also gives 2, and consecutive days step 0, 1, 2, 3, 4, 0.
            return (((days % 5) + 5) % 5)
        }

        /** Returns (fire time, hour, minute) for the seeded pick on the day of [dayIterator]. */
        private fun pickForDay(
            seed: Int,
            slotId: String,
            windowStartMinutes: Int,
            rangeLen: Int,
            dayIterator: java.util.Calendar
        ): Triple<Long, Int, Int> {
            // Combines seed, year, month and day into one value, so the pick is stable for a given
            // seed and date: rescheduling the same day again lands on the same minute.
            val h = (seed.toLong() and 0x7fffffffL) xor
                ((dayIterator.get(java.util.Calendar.YEAR) * 73856093L) xor
                    ((dayIterator.get(java.util.Calendar.MONTH) + 1) * 19349663L) xor
                    (dayIterator.get(java.util.Calendar.DAY_OF_MONTH) * 83492791L))
            // The per-slot salt gives each slot a different hash on the same day.
            val m = mix31(h xor slotSalt(slotId))
            // span counts both ends, so the window end itself can be picked; for the tasks window
            // 510..690, rangeLen 180 gives span 181 and offsets 0..180.
            val span = if (rangeLen > 0) rangeLen + 1 else 1
            // Example: m % 181 = 47 gives totalM = 557, so hr 9 and mn 17; a zero-length window
            // always yields its start minute.
            val totalM = windowStartMinutes + if (span > 1) (m % span) else 0
            val hr = totalM / 60
            val mn = totalM % 60
            // Works on a clone so the caller's calendar, which nextRandomizedWindowMillis advances
            // by a day afterwards, keeps its original time; only the clock fields change, so the
            // date stays the same.
            val t = (dayIterator.clone() as java.util.Calendar).apply {
                set(java.util.Calendar.HOUR_OF_DAY, hr)
                set(java.util.Calendar.MINUTE, mn)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }
            // Hour and minute are returned alongside the millis because scheduleDailyAlarm stores
            // them as extras.
            return Triple(t.timeInMillis, hr, mn)
        }

        /**
         * Fixed salt per slot; any id other than the first two shares the last value.
         */
        private fun slotSalt(slotId: String): Long = when (slotId) {
            "daily_nudge_tasks" -> 1013904223L
            "daily_nudge_motivation" -> 1664525L
            else -> 214013L
        }

        /**
         * Seeded time within the window on the local day of [afterMillis]; moves to the next day
         * when that day is [skipDayKey] or its pick is not after [afterMillis].
         */
        fun nextRandomizedWindowMillis(
            slotId: String,
            windowStartMinutes: Int,
            windowEndMinutes: Int,
            afterMillis: Long = System.currentTimeMillis(),
            seed: Int = 0,
            skipDayKey: String? = null
        ): Triple<Long, Int, Int> {
            // A window whose end is before its start collapses to zero length, so the pick is
            // always the start minute.
            val range = windowEndMinutes - windowStartMinutes
            val rangeLen = if (range < 0) 0 else range
            // Uses the default time zone, so the day chosen is the local day of afterMillis.
            val now = java.util.Calendar.getInstance().apply { timeInMillis = afterMillis }

            // The current day's pick is tried only when this day is not the one to skip, and it is
            // kept only when strictly later than afterMillis.
            if (skipDayKey == null || skipDayKey != dateKeyForCalendar(now)) {
                val r = pickForDay(seed, slotId, windowStartMinutes, rangeLen, now)
                if (r.first > afterMillis) {
                    return r
                }
            }
            // Otherwise the next local day's pick is returned without comparing it to afterMillis.
            // Example: afterMillis at 17:00 with the midday window 13:30 to 16:30 moves to the
            // next day.
            now.add(java.util.Calendar.DAY_OF_MONTH, 1)
            return pickForDay(seed, slotId, windowStartMinutes, rangeLen, now)
        }

        /**
         * Next [daysOfWeek] occurrence at the given time (Monday..Sunday = 1..7).
         */
        fun nextRoutineOccurrenceMillis(
            scheduledTime: String,
            daysOfWeek: Set<Int>,
            afterMillis: Long = System.currentTimeMillis()
        ): Long {
            // Parses "H:mm" leniently: a missing or non-numeric hour becomes 8 and a missing
            // minute 0, so "" or "abc" schedules 08:00.
            val parts = scheduledTime.split(":")
            val hour = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 8
            val minute = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0

            val cal = java.util.Calendar.getInstance()
            cal.timeInMillis = afterMillis
            cal.set(java.util.Calendar.HOUR_OF_DAY, hour)
            cal.set(java.util.Calendar.MINUTE, minute)
            cal.set(java.util.Calendar.SECOND, 0)
            cal.set(java.util.Calendar.MILLISECOND, 0)

            // An occurrence at exactly afterMillis counts as past, so the search starts on the
            // next day.
            if (cal.timeInMillis <= afterMillis) {
                cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
            }

            // Out-of-range weekday numbers are dropped; with none left, the routine fires at the
            // next occurrence of its time regardless of weekday.
            val normalizedDays = daysOfWeek.filter { it in 1..7 }.toSet()
            if (normalizedDays.isEmpty()) {
                return cal.timeInMillis
            }

            // Seven tries cover every weekday once, so a non-empty set always matches inside the
            // loop. Example: days {1, 3}, time 07:45, afterMillis Tuesday 09:00: Tuesday's 07:45
            // is past, Wednesday has ISO day 3, so Wednesday 07:45 is returned.
            repeat(7) {
                if (isoWeekday(cal) in normalizedDays) {
                    return cal.timeInMillis
                }
                cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
            }
            return cal.timeInMillis
        }

        /**
         * Next local occurrence of hour:minute strictly after afterMillis; used for tasks that
         * have no due date.
         */
        fun nextTimeMillisFor(hour: Int, minute: Int, afterMillis: Long = System.currentTimeMillis()): Long {
            val c = java.util.Calendar.getInstance()
            c.timeInMillis = afterMillis
            c.set(java.util.Calendar.HOUR_OF_DAY, hour)
            c.set(java.util.Calendar.MINUTE, minute)
            c.set(java.util.Calendar.SECOND, 0)
            c.set(java.util.Calendar.MILLISECOND, 0)
            if (c.timeInMillis <= afterMillis) {
                c.add(java.util.Calendar.DAY_OF_MONTH, 1)
            }
            return c.timeInMillis
        }

        /**
         * Arms the alarm that delivers a daily nudge broadcast back to this receiver; the extras
         * carry everything onReceive needs to post it and to schedule the following day.
         */
        fun scheduleDailyAlarm(
            context: Context,
            id: String,
            timeMillis: Long,
            hour: Int,
            minute: Int,
            title: String,
            message: String,
            category: String,
            windowStartMinutes: Int = -1,
            windowEndMinutes: Int = -1
        ) {
            if (!CANONICAL_DAILY_SLOT_IDS.contains(id)) return

            val (defaultWs, defaultWe) = defaultWindowMinutesForSlot(id)
            // Negative window values mean "not given" and fall back to the slot defaults; an end
            // before the start is also replaced by the default end.
            val ws = if (windowStartMinutes >= 0) windowStartMinutes else defaultWs
            val we = if (windowEndMinutes >= ws) windowEndMinutes else defaultWe

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = ACTION_DAILY_NOTIFICATION
                putExtra("nudgeId", id)
                putExtra("title", title)
                putExtra("message", message)
                putExtra("category", category)
                putExtra("hour", hour)
                putExtra("minute", minute)
                putExtra("windowStartMinutes", ws)
                putExtra("windowEndMinutes", we)
            }

            // Request code id.hashCode() with FLAG_UPDATE_CURRENT makes a later call for the same
            // slot reuse the same PendingIntent, so AlarmManager replaces the earlier alarm
            // instead of adding a second one, and the new extras overwrite the old ones.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Exact scheduling can throw, for instance a SecurityException when the exact-alarm
            // permission is not granted. The fallback is the inexact call that still fires in
            // Doze, and if that also throws, no alarm is set and no error is reported.
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    timeMillis,
                    pendingIntent
                )
            } catch (e: Exception) {
                try {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        timeMillis,
                        pendingIntent
                    )
                } catch (fallbackEx: Exception) {
                    // ignore
                }
            }
        }

        /**
         * Arms a user-facing routine or task alarm that broadcasts ACTION_TRIGGER_ALARM back here
         * at timeMillis; times at or before now are ignored, so callers must pass a future time.
         */
        fun scheduleExactUserAlarm(
            context: Context,
            id: String,
            timeMillis: Long,
            title: String,
            message: String,
            soundType: String = "routine"
        ) {
            if (timeMillis <= System.currentTimeMillis()) return

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = ACTION_TRIGGER_ALARM
                putExtra("alarmId", id)
                putExtra("title", title)
                putExtra("message", message)
                putExtra("soundType", soundType)
            }

            // Keyed by id.hashCode(), so rescheduling the same routine_ or task_ id replaces its
            // previous alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // setAlarmClock needs an activity PendingIntent that the system can open from its
            // upcoming-alarm display; this one opens MainActivity.
            val showIntent = Intent(context, MainActivity::class.java)
            val showPendingIntent = PendingIntent.getActivity(
                context,
                id.hashCode() + 2,
                showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // setAlarmClock is tried first and marks the alarm as an alarm clock to the system.
            // Each failure drops to the next weaker scheduling call, and if the last one also
            // fails, no alarm is set and nothing reports it.
            try {
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(timeMillis, showPendingIntent),
                    pendingIntent
                )
            } catch (e: Exception) {
                try {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        timeMillis,
                        pendingIntent
                    )
                } catch (ex: Exception) {
                    try {
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            timeMillis,
                            pendingIntent
                        )
                    } catch (fallbackEx: Exception) {
                        // ignore
                    }
                }
            }
        }

        /**
         * Posts a daily nudge notification on the daily nudges channel.
         */
        fun postDailyNotification(
            context: Context,
            id: String,
            title: String,
            message: String,
            category: String
        ) {
            // Returns without posting if the notification service is unavailable.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            val lang = NativeL10n.resolveLang(context)

            // Channels exist from Android O on; creating one with an existing id is allowed and
            // refreshes its name and description, so repeating this on every post keeps them in
            // the current language.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    DAILY_CHANNEL_ID,
                    NativeL10n.dailyChannelName(lang),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = NativeL10n.dailyChannelDesc(lang)
                    enableVibration(true)
                }
                manager.createNotificationChannel(channel)
            }

            // Tapping opens MainActivity, and CLEAR_TOP brings an existing instance forward
            // instead of stacking another.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pendingIntent = PendingIntent.getActivity(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(context, DAILY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_tanflows)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(category)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // The notification id is the slot id's hash, so each slot shows at most one
            // notification and a new one replaces the previous one.
            manager.notify(id.hashCode(), builder.build())
        }

        /**
         * Reschedules user **routines** (`hasAlarm` / flutter.adhd_routines_v1) and **tasks** (`hasAlarm` + future due, flutter.adhd_tasks_v1).
         * Daily nudges are scheduled separately.
         */
        fun rescheduleSavedRoutineAndTaskAlarms(context: Context, lang: String) {
            // The Flutter shared_preferences plugin stores its values in this file under a
            // "flutter." key prefix, which is why every key read here carries it.
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val routineStr = prefs.getString("flutter.adhd_routines_v1", null)
            // The routine list and the task list each have their own try, so invalid JSON or an
            // exception in one list stops only the rest of that list.
            if (!routineStr.isNullOrBlank()) {
                try {
                    val arr = JSONArray(routineStr)
                    for (i in 0 until arr.length()) {
                        // Entries that are not objects, are archived, have no alarm or have a
                        // blank id are skipped.
                        val o = arr.optJSONObject(i) ?: continue
                        if (o.optBoolean("isArchived", false)) continue
                        if (!o.optBoolean("hasAlarm", false)) continue
                        val rid = o.optString("id", "")
                        if (rid.isBlank()) continue
                        val rawTitle = o.optString("name", NativeL10n.routineFallbackTitle(lang))
                        val title = NativeL10n.localizeSeededRoutineIfUnmodified(rid, rawTitle, lang)
                        val st = o.optString("scheduledTime", "08:00")
                        val daysArr = o.optJSONArray("daysOfWeek")
                        val days = mutableSetOf<Int>()
                        if (daysArr != null) {
                            for (j in 0 until daysArr.length()) {
                                val d = daysArr.optInt(j, -1)
                                if (d in 1..7) days.add(d)
                            }
                        }
                        // Scheduled under "routine_<id>", the prefix onReceive uses to find and
                        // chain the routine when the alarm fires.
                        val fire = nextRoutineOccurrenceMillis(st, days, now)
                        scheduleExactUserAlarm(
                            context,
                            "routine_$rid",
                            fire,
                            NativeL10n.alarmRoutineTitle(lang, title),
                            NativeL10n.alarmRoutineMessage(lang, title),
                            "routine"
                        )
                    }
                } catch (_: Throwable) {
                    // ignore
                }
            }
            val taskStr = prefs.getString("flutter.adhd_tasks_v1", null)
            if (!taskStr.isNullOrBlank()) {
                try {
                    val arr = JSONArray(taskStr)
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        if (o.optBoolean("isArchived", false)) continue
                        if (o.optBoolean("isCompleted", false)) continue
                        if (!o.optBoolean("hasAlarm", false)) continue
                        val tid = o.optString("id", "")
                        val scheduledStr = o.optString("scheduledTime", "")
                        if (tid.isBlank()) continue
                        // A task needs an alarm time: the literal string "null" counts as missing,
                        // and a task whose hour cannot be parsed is skipped.
                        if (scheduledStr.isBlank() || scheduledStr == "null") continue
                        val parts = scheduledStr.split(":")
                        val h = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: continue
                        val min = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
                        val dueDate = o.optString("dueDate", "")
                        // With a due date, the first ten characters are read as year-month-day and
                        // combined with the task time in the local zone; an unparsable date gives
                        // 0, which the fire > now test then drops. Without a due date, the task
                        // fires at the next occurrence of its time.
                        val fire: Long = if (dueDate.length >= 10 && dueDate != "null") {
                            val dayParts = dueDate.substring(0, 10).split("-")
                            val yr = dayParts.getOrNull(0)?.toIntOrNull()
                            val mo = dayParts.getOrNull(1)?.toIntOrNull()
                            val da = dayParts.getOrNull(2)?.toIntOrNull()
                            if (yr != null && mo != null && da != null) {
                                java.util.Calendar.getInstance().apply {
                                    set(java.util.Calendar.YEAR, yr)
                                    set(java.util.Calendar.MONTH, mo - 1)
                                    set(java.util.Calendar.DAY_OF_MONTH, da)
                                    set(java.util.Calendar.HOUR_OF_DAY, h)
                                    set(java.util.Calendar.MINUTE, min)
                                    set(java.util.Calendar.SECOND, 0)
                                    set(java.util.Calendar.MILLISECOND, 0)
                                }.timeInMillis
                            } else {
                                0L
                            }
                        } else {
                            nextTimeMillisFor(h, min, now)
                        }
                        // A task whose time has already passed gets no alarm, since tasks are not
                        // repeated.
                        if (fire > now) {
                            val rawTitle = o.optString("title", "Task")
                            val taskTitle = NativeL10n.localizeSeededTaskIfUnmodified(tid, rawTitle, lang)
                            // Tasks use the "task_" prefix and the routine sound type, and their
                            // message is built from the raw time string.
                            scheduleExactUserAlarm(
                                context,
                                "task_$tid",
                                fire,
                                NativeL10n.alarmTaskTitle(lang, taskTitle),
                                NativeL10n.alarmTaskMessage(lang, scheduledStr),
                                "routine"
                            )
                        }
                    }
                } catch (_: Throwable) {
                    // ignore
                }
            }
        }

        /**
         * Schedules the next occurrence of one routine after its alarm has fired. It stops at the
         * first entry with a matching id and schedules nothing when that routine is archived, has
         * its alarm off or is not found.
         */
        fun rescheduleSingleRoutineNextOccurrence(context: Context, routineId: String, lang: String) {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val routineStr = prefs.getString("flutter.adhd_routines_v1", null) ?: return
            try {
                val arr = JSONArray(routineStr)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    if (o.optString("id", "") != routineId) continue
                    if (o.optBoolean("isArchived", false) || !o.optBoolean("hasAlarm", false)) return
                    val rawTitle = o.optString("name", NativeL10n.routineFallbackTitle(lang))
                    val title = NativeL10n.localizeSeededRoutineIfUnmodified(routineId, rawTitle, lang)
                    val st = o.optString("scheduledTime", "08:00")
                    val daysArr = o.optJSONArray("daysOfWeek")
                    val days = mutableSetOf<Int>()
                    if (daysArr != null) {
                        for (j in 0 until daysArr.length()) {
                            val d = daysArr.optInt(j, -1)
                            if (d in 1..7) days.add(d)
                        }
                    }
                    // Measuring from one second ahead treats an occurrence at or within that
                    // second as past, so an alarm delivered just before its minute is not set
                    // again for the same minute.
                    val fire = nextRoutineOccurrenceMillis(st, days, System.currentTimeMillis() + 1000)
                    scheduleExactUserAlarm(
                        context,
                        "routine_$routineId",
                        fire,
                        NativeL10n.alarmRoutineTitle(lang, title),
                        NativeL10n.alarmRoutineMessage(lang, title),
                        "routine"
                    )
                    return
                }
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    /**
     * Each action branch returns, so anything that passes the filter and matches no earlier branch
     * is handled as ACTION_TRIGGER_ALARM.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return

        // Unknown actions are ignored before any preference or language lookup.
        if (action != ACTION_TRIGGER_ALARM &&
            action != "com.dalvivia.adhdflow.ACTION_STOP_ALARM" &&
            action != ACTION_DAILY_NOTIFICATION &&
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }

        val lang = NativeL10n.resolveLang(context)

        // Stop requests only silence the sound service; nothing is rescheduled.
        if (action == "com.dalvivia.adhdflow.ACTION_STOP_ALARM") {
            AlarmSoundService.stop(context)
            return
        }

        if (action == ACTION_DAILY_NOTIFICATION) {
            // A missing slot id defaults to the tasks slot; an unrecognised one returns here
            // without rescheduling, which ends that alarm chain.
            val slotId = intent.getStringExtra("nudgeId") ?: "daily_nudge_tasks"
            if (!CANONICAL_DAILY_SLOT_IDS.contains(slotId)) {
                return
            }
            val prefs =
                context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // Each slot switch defaults to the master switch, which defaults to on; a disabled
            // slot returns before rescheduling, so its chain stops here.
            val dailyEnabled = prefs.getBoolean("flutter.daily_notifications_enabled_v1", true)
            val slotEnabled = when (slotId) {
                "daily_nudge_tasks" ->
                    prefs.getBoolean("flutter.daily_nudge_tasks_enabled_v1", dailyEnabled)

                "daily_nudge_motivation" ->
                    prefs.getBoolean("flutter.daily_nudge_motivation_enabled_v1", dailyEnabled)

                else ->
                    prefs.getBoolean("flutter.daily_nudge_evening_enabled_v1", dailyEnabled)
            }
            if (!slotEnabled) {
                return
            }

            val title = intent.getStringExtra("title") ?: NativeL10n.dailyMorningTitle(lang)
            var message = intent.getStringExtra("message") ?: NativeL10n.dailyMorningMsg(lang)
            val category = intent.getStringExtra("category") ?: NativeL10n.dailyMorningCategory(lang)
            val (dw0, dw1) = defaultWindowMinutesForSlot(slotId)
            // Window extras fall back to the slot defaults when absent, so alarms set without them
            // still reschedule inside the usual window.
            val ws = intent.getIntExtra("windowStartMinutes", dw0)
            val we = intent.getIntExtra("windowEndMinutes", dw1)

            // Read through all and cast to Number because the value may be stored as a Long or an
            // Int; getInt on a stored Long would throw.
            val seed = (prefs.all["flutter.daily_notification_random_seed_v1"] as? Number)?.toInt() ?: 0
            val todayKey = dateKeyForCalendar(java.util.Calendar.getInstance())

            // The count is stored under a key containing the current date key, so each new day
            // starts from 0 without any reset step.
            val todayCount = (prefs.all["flutter.daily_notif_day_count_$todayKey"] as? Number)?.toInt() ?: 0
            val lastFired = prefs.getString("flutter.daily_notif_last_fired_$slotId", "") ?: ""
            // Posts only when this slot has not fired today and fewer than three nudges have been
            // posted today. Example: a count of 3 suppresses the post, and a second delivery for
            // the same slot on the same day is suppressed too.
            val shouldPost = lastFired != todayKey && todayCount < MAX_DAILY_NOTIFICATIONS
            val dayCountKey = "flutter.daily_notif_day_count_$todayKey"

            if (shouldPost) {
                val newCount = todayCount + 1
                // The bookkeeping is written before posting; apply updates the in-memory
                // preferences at once, so a repeated delivery sees the new state.
                prefs.edit()
                    .putString("flutter.daily_notif_last_fired_$slotId", todayKey)
                    .putLong(dayCountKey, if (newCount > MAX_DAILY_NOTIFICATIONS) MAX_DAILY_NOTIFICATIONS.toLong() else newCount.toLong())
                    .apply()
                postDailyNotification(context, slotId, title, message, category)
            }

            // The next alarm is always computed from 00:01 tomorrow, whether or not anything was
            // posted, so the slot keeps firing daily; with the default windows, all starting after
            // 00:01, the pick lands in tomorrow's window.
            val tomorrowCal = java.util.Calendar.getInstance().apply {
                add(java.util.Calendar.DAY_OF_MONTH, 1)
                set(java.util.Calendar.HOUR_OF_DAY, 0)
                set(java.util.Calendar.MINUTE, 1)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }
            // The rotation index is taken for tomorrow, the day the next message will be shown.
            val fiveDayId = fiveDayRotationIndexForCalendar(tomorrowCal)
            val nextTriple = nextRandomizedWindowMillis(
                slotId,
                ws,
                we,
                afterMillis = tomorrowCal.timeInMillis,
                seed = seed,
                skipDayKey = null
            )
            // Midday and evening texts are rebuilt for tomorrow's rotation index, while the tasks
            // slot keeps the message it was given.
            if (slotId == "daily_nudge_motivation") {
                message = NativeL10n.dailyMiddayMsg(lang, fiveDayId)
            } else if (slotId == "daily_nudge_standout") {
                message = NativeL10n.dailyEveningMsg(lang, fiveDayId)
            }
            scheduleDailyAlarm(
                context,
                slotId,
                nextTriple.first,
                nextTriple.second,
                nextTriple.third,
                title,
                message,
                category,
                windowStartMinutes = ws,
                windowEndMinutes = we
            )
            return
        }

        // AlarmManager alarms are lost on reboot, so every daily slot and user alarm is rebuilt
        // from preferences here; the same runs after the app package is replaced.
        if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val dailyEnabled = prefs.getBoolean("flutter.daily_notifications_enabled_v1", true)
            val tasksEnabled = prefs.getBoolean("flutter.daily_nudge_tasks_enabled_v1", dailyEnabled)
            val motivationEnabled = prefs.getBoolean("flutter.daily_nudge_motivation_enabled_v1", dailyEnabled)
            val standoutEnabled = prefs.getBoolean("flutter.daily_nudge_evening_enabled_v1", dailyEnabled)
            val seed = (prefs.all["flutter.daily_notification_random_seed_v1"] as? Number)?.toInt() ?: 0
            val todayKey = dateKeyForCalendar(java.util.Calendar.getInstance())
            val todayCount = (prefs.all["flutter.daily_notif_day_count_$todayKey"] as? Number)?.toInt() ?: 0

            // Skips today when this slot already fired today or the daily limit is reached.
            fun scheduleBootSlot(
                slotId: String,
                windowStart: Int,
                windowEnd: Int,
                title: (String) -> String,
                message: (String, Int) -> String,
                category: (String) -> String
            ) {
                val lastFired = prefs.getString("flutter.daily_notif_last_fired_$slotId", "") ?: ""
                // Passing today's key as skipDayKey makes nextRandomizedWindowMillis go straight
                // to tomorrow when this slot already fired today or three nudges were posted;
                // otherwise today's pick is used if it is still ahead.
                val passToday = if (lastFired == todayKey || todayCount >= MAX_DAILY_NOTIFICATIONS) todayKey else null
                val triple = nextRandomizedWindowMillis(slotId, windowStart, windowEnd, seed = seed, skipDayKey = passToday)
                // The rotation index comes from the actual fire day, which may be today or
                // tomorrow.
                val fid = fiveDayRotationIndexForCalendar(java.util.Calendar.getInstance().apply { timeInMillis = triple.first })
                scheduleDailyAlarm(
                    context,
                    slotId,
                    triple.first,
                    triple.second,
                    triple.third,
                    title(lang),
                    message(lang, fid),
                    category(lang),
                    windowStartMinutes = windowStart,
                    windowEndMinutes = windowEnd
                )
            }
            // The windows passed here equal the defaults in defaultWindowMinutesForSlot, and the
            // tasks message takes no rotation index.
            if (tasksEnabled) {
                scheduleBootSlot(
                    "daily_nudge_tasks", 8 * 60 + 30, 11 * 60 + 30,
                    { l -> NativeL10n.dailyMorningTitle(l) },
                    { l, _ -> NativeL10n.dailyMorningMsg(l) },
                    { l -> NativeL10n.dailyMorningCategory(l) }
                )
            }
            if (motivationEnabled) {
                scheduleBootSlot(
                    "daily_nudge_motivation", 13 * 60 + 30, 16 * 60 + 30,
                    { l -> NativeL10n.dailyMiddayTitle(l) },
                    { l, fid -> NativeL10n.dailyMiddayMsg(l, fid) },
                    { l -> NativeL10n.dailyMiddayCategory(l) }
                )
            }
            if (standoutEnabled) {
                scheduleBootSlot(
                    "daily_nudge_standout", 19 * 60 + 30, 20 * 60 + 30,
                    { l -> NativeL10n.dailyEveningTitle(l) },
                    { l, fid -> NativeL10n.dailyEveningMsg(l, fid) },
                    { l -> NativeL10n.dailyEveningCategory(l) }
                )
            }
            // User routines and tasks are rebuilt after the nudges, then the widgets are
            // refreshed.
            rescheduleSavedRoutineAndTaskAlarms(context, lang)
            TanFlowsWidgetProvider.updateAllWidgets(context)
            return
        }

        // Remaining path: a user alarm firing. Missing extras fall back to localized defaults and
        // the id "alarm_0".
        val title = intent.getStringExtra("title") ?: NativeL10n.alarmDefaultTitle(lang)
        val message = intent.getStringExtra("message") ?: NativeL10n.alarmDefaultMessage(lang)
        val soundType = intent.getStringExtra("soundType") ?: "routine"
        val alarmId = intent.getStringExtra("alarmId") ?: "alarm_0"

        // Routines are chained here, before the sound starts, so the next occurrence is scheduled
        // even if starting the service throws; task alarms get no follow-up.
        if (alarmId.startsWith("routine_")) {
            rescheduleSingleRoutineNextOccurrence(context, alarmId.removePrefix("routine_"), lang)
        }

        val serviceIntent = Intent(context, AlarmSoundService::class.java).apply {
            putExtra("title", title)
            putExtra("message", message)
            putExtra("soundType", soundType)
            putExtra("alarmId", alarmId)
        }

        // From Android O on, a receiver may not start a background service, so
        // startForegroundService is used; the service then has to move itself to the foreground
        // shortly after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}
