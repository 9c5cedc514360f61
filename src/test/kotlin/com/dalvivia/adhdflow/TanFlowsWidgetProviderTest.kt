/*
 * Writes the widget's shared preferences, and for some cases the Flutter preferences, then places
 * a widget or redraws it, and reads its views back. Values written after placement show up only
 * after updateAllWidgets or the refresh broadcast. The provider reads these stored values when it
 * draws. The cases cover the drawn task rows and their prefixes, the empty and loading states, the
 * pro lock, the fallback to the Dart task list and the stale-data indicator.
 */
package com.dalvivia.adhdflow

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TanFlowsWidgetProviderTest {

    /**
     * commit writes synchronously, so the next draw sees the values. Booleans and Longs keep their
     * types, and everything else is stored as its string.
     */
    private fun store(vararg values: Pair<String, Any>) {
        val editor = app.getSharedPreferences(TanFlowsWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
        for ((key, value) in values) when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.commit()
    }

    /**
     * Only VISIBLE counts as shown; GONE and INVISIBLE are both hidden.
     */
    private fun visible(widget: Int, viewId: Int) = widgetView(widget, viewId).visibility == View.VISIBLE

    /**
     * The five task slots are read in layout order, and hidden slots are dropped, so the list
     * holds just the drawn rows.
     */
    private fun tasks(widget: Int) = listOf(R.id.widget_task_1, R.id.widget_task_2, R.id.widget_task_3, R.id.widget_task_4, R.id.widget_task_5)
        .filter { visible(widget, it) }.map { widgetText(widget, it) }

    @Test
    fun placedWidgetDrawsStoredTasksAndRefreshRedrawsIt() {
        store(TanFlowsWidgetProvider.KEY_TOP3_TASKS to """[{"title":"Pay rent","tier":"PRIORITY"}]""")
        val widget = placeWidget()
        assertEquals("TANFLOWS", widgetText(widget, R.id.widget_title))
        assertEquals(listOf("★ Pay rent"), tasks(widget))
        // With no streak or counts stored, the badge shows zeros.
        assertEquals("⚡ 0D • 0/3T • 0/2R", widgetText(widget, R.id.widget_streak_badge))

        store(TanFlowsWidgetProvider.KEY_TOP3_TASKS to "[]")
        // setPackage keeps the refresh broadcast inside this app, and idling the looper lets the
        // receiver redraw before the asserts.
        app.sendBroadcast(Intent(TanFlowsWidgetProvider.ACTION_REFRESH_WIDGET).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, visible(widget, R.id.widget_tasks_empty))
        assertEquals("No pending tasks. Tap to add your focus.", widgetText(widget, R.id.widget_tasks_empty))
        assertEquals(false, visible(widget, R.id.widget_tasks_container))
    }

    @Test
    fun lockedOnlyForADirectStoreInstallWithoutPro() {
        // A direct-store install without the pro flag is locked. The locked title is the stored
        // text, and the subtitle follows the stored language "de".
        store(TanFlowsWidgetProvider.KEY_IS_DIRECT_STORE to true, TanFlowsWidgetProvider.KEY_LANG_CODE to "de",
            TanFlowsWidgetProvider.KEY_LOCKED_TITLE_TEXT to "Pro holen")
        val widget = placeWidget()
        assertEquals(true, visible(widget, R.id.widget_pro_locked_container))
        assertEquals(false, visible(widget, R.id.widget_tasks_container))
        assertEquals("Pro holen", widgetText(widget, R.id.widget_pro_locked_title))
        assertEquals("Tippen, um das 4×2-Fokus-Widget zu aktivieren", widgetText(widget, R.id.widget_pro_locked_subtitle))

        // The pro flag lives in the Flutter preferences and unlocks the widget on the next update.
        flutterPrefs().edit().putBoolean("flutter.tanflows_pro_unlocked_v1", true).commit()
        TanFlowsWidgetProvider.updateAllWidgets(app)
        assertEquals(false, visible(widget, R.id.widget_pro_locked_container))

        flutterPrefs().edit().clear().commit()
        // With the pro flag cleared, a non-direct-store install is still unlocked.
        store(TanFlowsWidgetProvider.KEY_IS_DIRECT_STORE to false)
        TanFlowsWidgetProvider.updateAllWidgets(app)
        assertEquals(false, visible(widget, R.id.widget_pro_locked_container))
    }

    @Test
    fun loadingShowsOnlyTheLoadingText() {
        // Loading hides both the empty text and the task rows, even though a task is stored.
        store(TanFlowsWidgetProvider.KEY_IS_LOADING to true, TanFlowsWidgetProvider.KEY_TOP3_TASKS to """[{"title":"A"}]""")
        val widget = placeWidget()
        assertEquals(true, visible(widget, R.id.widget_tasks_loading))
        assertEquals(false, visible(widget, R.id.widget_tasks_empty))
        assertEquals(false, visible(widget, R.id.widget_tasks_container))
    }

    @Test
    fun topTasksKeepTheirOrderWithPrefixesAndFiveSlotsAtMost() {
        store(TanFlowsWidgetProvider.KEY_TOP3_TASKS to """[
            {"title":"b","tier":"URGENT"},{"title":"a","tier":"PRIORITY"},{"title":"c","tier":"PRIORITY","isCompleted":true},
            {"title":""},{"title":"d"},{"title":"e"},{"title":"f"}]""")
        // Stored order is kept. URGENT gets "!", PRIORITY gets "★", a completed task gets "[✓]"
        // despite its tier, and an untiered task gets "•". The empty title is skipped, and "f"
        // falls past the fifth slot.
        assertEquals(listOf("! b", "★ a", "[✓] c", "• d", "• e"), tasks(placeWidget()))
    }

    @Test
    fun withoutTopTasksDartsOpenTasksShowSortedByTier() {
        // With no top-task list stored, tasks come from the Dart task list, leaving out the
        // archived and completed ones.
        flutterPrefs().edit().putString("flutter.adhd_tasks_v1", """[
            {"id":"t1","title":"plain"},{"id":"t2","title":"urgent","quadrant":2},{"id":"t3","title":"old","isArchived":true,"priority":0},
            {"id":"t4","title":"done","isCompleted":true,"priority":0},{"id":"task_2","title":"Schedule dentist appointment","isTop3Focus":true},
            {"id":"t6","title":"first","priority":0,"quadrant":2}]""").commit()
        store(TanFlowsWidgetProvider.KEY_LANG_CODE to "de")
        // The focus task and the priority-0 task rank first with "★", ahead of quadrant 2 with "!"
        // and plain tasks with "•". The seeded task is shown in German because "de" is stored.
        assertEquals(listOf("★ Zahnarzttermin vereinbaren", "★ first", "! urgent", "• plain"), tasks(placeWidget()))
    }

    @Test
    fun staleIndicatorShowsForDataOlderThanADay() {
        // 25 hours is over a day, so "• Sync" shows; data 1 hour old hides it again.
        store(TanFlowsWidgetProvider.KEY_TIMESTAMP_MILLIS to System.currentTimeMillis() - 25 * 3_600_000L)
        val widget = placeWidget()
        assertEquals(true, visible(widget, R.id.widget_stale_indicator))
        assertEquals("• Sync", widgetText(widget, R.id.widget_stale_indicator))

        store(TanFlowsWidgetProvider.KEY_TIMESTAMP_MILLIS to System.currentTimeMillis() - 3_600_000L)
        TanFlowsWidgetProvider.updateAllWidgets(app)
        assertEquals(false, visible(widget, R.id.widget_stale_indicator))
    }
}
