package com.dalvivia.adhdflow

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import org.json.JSONArray

/**
 * Draws a home-screen widget entirely from values the app has already saved in two
 * SharedPreferences files. Each redraw is built from scratch into a RemoteViews and shows one of
 * three states: a locked pro prompt, a loading message, or a list of up to five tasks.
 */
class TanFlowsWidgetProvider : AppWidgetProvider() {

    /**
     * Keeping the keys and the rendering in the companion lets updateAllWidgets and updateWidget
     * be called without an instance of the provider, and the provider's own callbacks use the same
     * code.
     */
    companion object {
        const val PREFS_NAME = "tanflows_widget_prefs"
        const val KEY_LANG_CODE = "lang_code"

        const val KEY_STREAK_DAYS = "streak_days"
        const val KEY_STREAK_QUOTA = "streak_quota_text"
        const val KEY_TOP3_TASKS = "top3_tasks"
        const val KEY_ACTIVE_STEP_TITLE = "active_step_title"
        const val KEY_TIMESTAMP_MILLIS = "timestamp_millis"
        const val KEY_IS_LOADING = "is_loading"
        const val KEY_ROUTINE_RUNNING = "is_routine_running"
        const val KEY_ROUTINE_NAME = "routine_name"
        const val KEY_ROUTINE_ID = "routine_id"
        const val KEY_IS_PRO = "is_pro"
        const val KEY_IS_DIRECT_STORE = "is_direct_store"
        const val KEY_STREAK_BADGE_TEXT = "streak_badge_text"
        const val KEY_TASKS_HEADER_TEXT = "tasks_header_text"
        const val KEY_EMPTY_TASKS_TEXT = "empty_tasks_text"
        const val KEY_LOADING_TASKS_TEXT = "loading_tasks_text"
        const val KEY_SYNC_TEXT = "sync_text"
        const val KEY_LOCKED_TITLE_TEXT = "locked_title_text"
        const val KEY_LOCKED_SUBTITLE_TEXT = "locked_subtitle_text"
        /**
         * onReceive compares incoming intent actions against this string to decide whether to
         * redraw every widget instance.
         */
        const val ACTION_REFRESH_WIDGET = "com.dalvivia.adhdflow.ACTION_REFRESH_WIDGET"

        /**
         * Asks the manager for every placed instance of this provider and redraws each one in
         * turn; with no widgets placed the id array is empty and nothing is drawn.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, TanFlowsWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }

        /**
         * Chooses one state and pushes it with a single updateAppWidget call. If anything throws
         * along the way, the catch at the end replaces the whole result with a minimal view, so a
         * widget is always updated.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.tanflows_app_widget)
            try {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // Reads the Flutter app's preference file directly, using keys with the "flutter."
                // prefix; it supplies a second pro flag and the fallback task list.
                val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

                val rawLangCode = prefs.getString(KEY_LANG_CODE, null)
                // The stored code may be null here; NativeL10n.resolveLang is always called and
                // its result drives every fallback text below.
                val lang = NativeL10n.resolveLang(context, rawLangCode)

                views.setTextViewText(R.id.widget_title, "TANFLOWS")

                val isDirectStore = prefs.getBoolean(KEY_IS_DIRECT_STORE, false)
                // Either file can unlock the widget, so a true in one of them is enough.
                val isPro = prefs.getBoolean(KEY_IS_PRO, false) || flutterPrefs.getBoolean("flutter.tanflows_pro_unlocked_v1", false)

                // Only the combination of a direct-store install without pro shows the locked
                // state; every other case falls through to the normal rendering.
                if (isDirectStore && !isPro) {
                    // Texts stored by the app are only used while the stored language still resolves to the current one
                    val usePrecomputedStrings = rawLangCode != null && rawLangCode.isNotBlank() && NativeL10n.resolveLang(context, rawLangCode) == lang
                    // A stored text is used only when usePrecomputedStrings holds and the key
                    // exists. For example, a non-blank stored code that resolves to lang but has
                    // no KEY_LOCKED_TITLE_TEXT entry still gets
                    // NativeL10n.widgetProLockedTitle(lang).
                    val titleText = if (usePrecomputedStrings) prefs.getString(KEY_LOCKED_TITLE_TEXT, null) ?: NativeL10n.widgetProLockedTitle(lang) else NativeL10n.widgetProLockedTitle(lang)
                    val subtitleText = if (usePrecomputedStrings) prefs.getString(KEY_LOCKED_SUBTITLE_TEXT, null) ?: NativeL10n.widgetProLockedSubtitle(lang) else NativeL10n.widgetProLockedSubtitle(lang)

                    // Hides every normal content view so that only the locked container is shown
                    // inside the layout.
                    views.setViewVisibility(R.id.widget_streak_badge, View.GONE)
                    views.setViewVisibility(R.id.widget_stale_indicator, View.GONE)
                    views.setViewVisibility(R.id.widget_tasks_header, View.GONE)
                    views.setViewVisibility(R.id.widget_tasks_empty, View.GONE)
                    views.setViewVisibility(R.id.widget_tasks_loading, View.GONE)
                    views.setViewVisibility(R.id.widget_tasks_container, View.GONE)
                    views.setViewVisibility(R.id.widget_pro_locked_container, View.VISIBLE)
                    views.setTextViewText(R.id.widget_pro_locked_title, titleText)
                    views.setTextViewText(R.id.widget_pro_locked_subtitle, subtitleText)

                    val paywallIntent = Intent(context, MainActivity::class.java).apply {
                        action = Intent.ACTION_VIEW
                        data = android.net.Uri.parse("tanflows://paywall")
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    // Request codes 101, 102 and 103 keep the three PendingIntents to MainActivity
                    // apart. FLAG_UPDATE_CURRENT refreshes an existing match, and FLAG_IMMUTABLE
                    // gives the explicit mutability that recent Android versions require.
                    val paywallPendingIntent = PendingIntent.getActivity(
                        context, 103, paywallIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    views.setOnClickPendingIntent(R.id.widget_header, paywallPendingIntent)
                    views.setOnClickPendingIntent(R.id.widget_pro_locked_container, paywallPendingIntent)
                    // The header, the container and the root all open the paywall, so any tap on a
                    // locked widget goes to the same screen.
                    views.setOnClickPendingIntent(R.id.widget_root, paywallPendingIntent)

                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    // Returning here skips the normal rendering below, whose click targets would
                    // otherwise replace the paywall ones.
                    return
                }

                // Reverses the locked state's visibility, because the same layout serves both
                // states.
                views.setViewVisibility(R.id.widget_pro_locked_container, View.GONE)
                views.setViewVisibility(R.id.widget_streak_badge, View.VISIBLE)
                views.setViewVisibility(R.id.widget_tasks_header, View.VISIBLE)

                val isLoading = prefs.getBoolean(KEY_IS_LOADING, false)

                val timestampMillis = prefs.getLong(KEY_TIMESTAMP_MILLIS, 0L)
                // getString stays nullable even when given a default, so the elvis keeps the value
                // non-null; "[]" parses to an empty list.
                val topTasksJson = prefs.getString(KEY_TOP3_TASKS, "[]") ?: "[]"

                val streakDays = prefs.getInt(KEY_STREAK_DAYS, 0)
                // This default quota text only feeds the NativeL10n badge fallback and is never
                // shown raw.
                val streakQuotaText = prefs.getString(KEY_STREAK_QUOTA, "0/3T • 0/2R") ?: "0/3T • 0/2R"
                // Uses the same rule as the locked branch: stored texts apply only when the stored
                // code is non-blank and resolves to the current lang.
                val usePrecomputedStrings = rawLangCode != null && rawLangCode.isNotBlank() && NativeL10n.resolveLang(context, rawLangCode) == lang
                val streakText = if (usePrecomputedStrings) prefs.getString(KEY_STREAK_BADGE_TEXT, null) ?: NativeL10n.widgetStreakBadgeFallback(lang, streakDays, streakQuotaText) else NativeL10n.widgetStreakBadgeFallback(lang, streakDays, streakQuotaText)
                val headerText = if (usePrecomputedStrings) prefs.getString(KEY_TASKS_HEADER_TEXT, null) ?: NativeL10n.widgetTasksHeader(lang) else NativeL10n.widgetTasksHeader(lang)
                val emptyTasksText = if (usePrecomputedStrings) prefs.getString(KEY_EMPTY_TASKS_TEXT, null) ?: NativeL10n.widgetEmptyTasks(lang) else NativeL10n.widgetEmptyTasks(lang)
                val loadingTasksText = if (usePrecomputedStrings) prefs.getString(KEY_LOADING_TASKS_TEXT, null) ?: NativeL10n.widgetLoadingTasks(lang) else NativeL10n.widgetLoadingTasks(lang)
                val syncText = if (usePrecomputedStrings) prefs.getString(KEY_SYNC_TEXT, null) ?: NativeL10n.widgetSyncIndicator(lang) else NativeL10n.widgetSyncIndicator(lang)

                views.setTextViewText(R.id.widget_streak_badge, streakText)
                views.setTextViewText(R.id.widget_stale_indicator, syncText)
                views.setTextViewText(R.id.widget_tasks_header, headerText)
                views.setTextViewText(R.id.widget_tasks_empty, emptyTasksText)
                views.setTextViewText(R.id.widget_tasks_loading, loadingTasksText)

                // Data older than one day is flagged as stale
                val isStale = timestampMillis > 0L && (System.currentTimeMillis() - timestampMillis > 24L * 60 * 60 * 1000)
                // A timestamp of 0 means nothing was ever saved and is never stale. For example,
                // data saved 25 hours ago is 90,000,000 ms old, which exceeds 86,400,000, so the
                // sync indicator shows.
                views.setViewVisibility(R.id.widget_stale_indicator, if (isStale) View.VISIBLE else View.GONE)

                // While loading, only the loading text is visible; the empty message and the list
                // are both hidden.
                if (isLoading) {
                    views.setViewVisibility(R.id.widget_tasks_loading, View.VISIBLE)
                    views.setViewVisibility(R.id.widget_tasks_empty, View.GONE)
                    views.setViewVisibility(R.id.widget_tasks_container, View.GONE)
                } else {
                    views.setViewVisibility(R.id.widget_tasks_loading, View.GONE)

                    val tasksList = mutableListOf<WidgetTaskItem>()

                    // Parse errors are swallowed. A malformed string adds nothing, and if a later
                    // element fails, the tasks parsed before it stay in the list.
                    try {
                        val topTasksArray = JSONArray(topTasksJson)
                        for (i in 0 until topTasksArray.length()) {
                            val jsonObj = topTasksArray.getJSONObject(i)
                            val taskId = jsonObj.optString("id", "")
                            val taskTitle = jsonObj.optString("title", "")
                            val localizedTitle = NativeL10n.localizeSeededTaskIfUnmodified(taskId, taskTitle, lang)
                            val tier = jsonObj.optString("tier", "")
                            // The rank follows the tier: PRIORITY is 0, URGENT is 1, anything else
                            // is 2. Top-task entries are never sorted, so they keep their stored
                            // order; only the fallback list below is sorted.
                            val sortOrder = when (tier) {
                                "PRIORITY" -> 0
                                "URGENT" -> 1
                                else -> 2
                            }
                            if (localizedTitle.isNotEmpty()) {
                                tasksList.add(WidgetTaskItem(
                                    title = localizedTitle,
                                    isCompleted = jsonObj.optBoolean("isCompleted", false),
                                    tier = tier,
                                    tierOrder = sortOrder
                                ))
                            }
                        }
                    } catch (e: Exception) {
                    }

                    // Without top tasks, fall back to the open tasks stored by the Flutter app
                    if (tasksList.isEmpty()) {
                        // Reached when the top-task list is missing, empty, failed to parse, or
                        // held only empty titles.
                        try {
                            val rawJson = flutterPrefs.getString("flutter.adhd_tasks_v1", null)
                            // A missing or empty string skips parsing, leaving the list empty so
                            // the empty message shows.
                            if (!rawJson.isNullOrEmpty()) {
                                val jsonArray = JSONArray(rawJson)
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObj = jsonArray.getJSONObject(i)
                                    val isArchived = jsonObj.optBoolean("isArchived", false)
                                    val isCompleted = jsonObj.optBoolean("isCompleted", false)
                                    val taskId = jsonObj.optString("id", "")
                                    val taskTitle = jsonObj.optString("title", "")
                                    val localizedTitle = NativeL10n.localizeSeededTaskIfUnmodified(taskId, taskTitle, lang)

                                    // Only open, unarchived tasks with a non-empty title are kept,
                                    // so every item from this path shows as not completed.
                                    if (!isArchived && !isCompleted && localizedTitle.isNotEmpty()) {
                                        val isTop3 = jsonObj.optBoolean("isTop3Focus", false)
                                        // With these defaults, a task lacking both fields gets
                                        // priority 1 and quadrant 3, which is neither PRIORITY nor
                                        // URGENT, so its tier is "".
                                        val priorityInt = jsonObj.optInt("priority", 1)
                                        val quadrantInt = jsonObj.optInt("quadrant", 3)

                                        // Quadrants 0 and 2 count as urgent; 1 and 3 do not.
                                        val isUrgent = quadrantInt == 0 || quadrantInt == 2

                                        // Top-3 focus or priority 0 outranks urgency. For example,
                                        // quadrant 2 with priority 0 is PRIORITY, while quadrant 2
                                        // with priority 1 is URGENT.
                                        val tier = if (isTop3 || priorityInt == 0) {
                                            "PRIORITY"
                                        } else if (isUrgent) {
                                            "URGENT"
                                        } else {
                                            ""
                                        }

                                        val sortOrder = when (tier) {
                                            "PRIORITY" -> 0
                                            "URGENT" -> 1
                                            else -> 2
                                        }

                                        tasksList.add(WidgetTaskItem(
                                            title = localizedTitle,
                                            isCompleted = false,
                                            tier = tier,
                                            tierOrder = sortOrder
                                        ))
                                    }
                                }

                                if (tasksList.size > 1) {
                                    // sortBy on a MutableList is stable, so tasks within the same
                                    // tier keep the order they had in the stored array.
                                    tasksList.sortBy { it.tierOrder }
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }

                    if (tasksList.isEmpty()) {
                        views.setViewVisibility(R.id.widget_tasks_empty, View.VISIBLE)
                        views.setViewVisibility(R.id.widget_tasks_container, View.GONE)
                    } else {
                        views.setViewVisibility(R.id.widget_tasks_empty, View.GONE)
                        views.setViewVisibility(R.id.widget_tasks_container, View.VISIBLE)

                        // There are five fixed slots. Tasks beyond the fifth are not shown, and
                        // slots without a task are hidden.
                        val taskIds = listOf(R.id.widget_task_1, R.id.widget_task_2, R.id.widget_task_3, R.id.widget_task_4, R.id.widget_task_5)

                        for (i in taskIds.indices) {
                            val textViewId = taskIds[i]
                            if (i < tasksList.size) {
                                val task = tasksList[i]
                                // Completion is checked first, so a completed PRIORITY task shows
                                // "[✓] " rather than "★ ".
                                val prefix = when {
                                    task.isCompleted -> "[✓] "
                                    task.tier == "PRIORITY" -> "★ "
                                    task.tier == "URGENT" -> "! "
                                    else -> "• "
                                }
                                views.setTextViewText(textViewId, "$prefix${task.title}")
                                views.setViewVisibility(textViewId, View.VISIBLE)
                            } else {
                                views.setViewVisibility(textViewId, View.GONE)
                            }
                        }
                    }
                }

                // In the normal state the header opens the today screen, which replaces nothing
                // set earlier because the locked branch has already returned.
                val headerIntent = Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    data = android.net.Uri.parse("tanflows://today")
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                val headerPendingIntent = PendingIntent.getActivity(
                    context, 101, headerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_header, headerPendingIntent)

                val listIntent = Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    data = android.net.Uri.parse("tanflows://tasks")
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                val listPendingIntent = PendingIntent.getActivity(
                    context, 102, listIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_tasks_container, listPendingIntent)
                views.setOnClickPendingIntent(R.id.widget_tasks_empty, listPendingIntent)
                views.setOnClickPendingIntent(R.id.widget_root, listPendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // Builds a fresh RemoteViews so that half-applied changes to views are discarded.
                // No text or click handler is set here beyond the title, so the empty view keeps
                // whatever text the layout gives it.
                val fallbackViews = RemoteViews(context.packageName, R.layout.tanflows_app_widget)
                fallbackViews.setTextViewText(R.id.widget_title, "TANFLOWS")
                fallbackViews.setViewVisibility(R.id.widget_tasks_empty, View.VISIBLE)
                fallbackViews.setViewVisibility(R.id.widget_tasks_loading, View.GONE)
                fallbackViews.setViewVisibility(R.id.widget_tasks_container, View.GONE)
                fallbackViews.setViewVisibility(R.id.widget_pro_locked_container, View.GONE)
                appWidgetManager.updateAppWidget(appWidgetId, fallbackViews)
            }
        }

        /**
         * tierOrder is used only as the sort key in the fallback path; tier and isCompleted pick
         * the prefix shown before each title.
         */
        data class WidgetTaskItem(
            val title: String,
            val isCompleted: Boolean,
            val tier: String,
            val tierOrder: Int
        )
    }

    /**
     * Redraws only the instances whose ids the system passes in, using the same routine as
     * updateAllWidgets.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first keeps the base class's handling of the standard widget broadcasts,
        // including the dispatch to onUpdate; the custom refresh action then redraws every
        // instance.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH_WIDGET) {
            updateAllWidgets(context)
        }
    }
}
