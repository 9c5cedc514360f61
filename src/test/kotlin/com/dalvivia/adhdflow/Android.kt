/*
 * Test helpers: the app under Robolectric, Dart's calls through the Flutter stand-in, and what the
 * system holds (alarms, notifications, preferences).
 */
package com.dalvivia.adhdflow

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

val app: Application get() = RuntimeEnvironment.getApplication()

fun flutterPrefs(): SharedPreferences = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** Dart's call on channel com.dalvivia.adhdflow/[channel]; Android then runs what it started. */
fun MainActivity.dart(channel: String, method: String, args: Map<String, Any?>? = null): Reply =
    Host.call(this, "com.dalvivia.adhdflow/$channel", method, args).also { Host.settle() }

/** The calls native code sent to Dart: method to arguments. */
fun MainActivity.sentToDart() = flutterEngine!!.dartExecutor.binaryMessenger.sentToDart.map { it.second.method to it.second.arguments }

fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/** The intent a scheduled alarm will broadcast. */
fun ShadowAlarmManager.ScheduledAlarm.intent(): Intent = shadowOf(operation).savedIntent

/** Places one widget on the home screen, as a launcher does, and returns its id. */
fun placeWidget(): Int =
    shadowOf(AppWidgetManager.getInstance(app)).createWidget(TanFlowsWidgetProvider::class.java, R.layout.tanflows_app_widget)

fun widgetView(widgetId: Int, viewId: Int): View =
    shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById<View>(viewId)!!

fun widgetText(widgetId: Int, viewId: Int) = (widgetView(widgetId, viewId) as TextView).text.toString()
