/*
 * Maps a language code to fixed notification, alarm, timer and widget text for the native side of
 * the app. `resolveLang` is called once to turn an override, stored preference or device locale
 * into one of four codes. The result is then passed as `lang` to every other function, and each
 * one picks a literal from a `when`. Any `lang` value other than "de", "ja" or "ar" gets the
 * English text. The midday and evening messages rotate through fixed lists by a day index. The
 * seeded-item helpers translate a default routine or task name only while it still matches its
 * English seed text exactly.
 */
package com.dalvivia.adhdflow

import android.content.Context
import java.util.Locale

/**
 * Locale-aware strings for native Android components (notifications, widgets,
 * receivers).
 *
 * Supported languages: English, German, Japanese, and Arabic.
 *
 * Locale resolution order:
 * 1. An explicit `overrideCode` passed by the caller.
 * 2. The user's in-app preference, read from the Flutter `SharedPreferences`
 *    file (`flutter.app_locale_code_v1`).
 * 3. The device's current default locale.
 */
object NativeL10n {

    // Key of the in-app language preference in the Flutter SharedPreferences file.
    private const val LOCALE_PREF_KEY = "flutter.app_locale_code_v1"

    /** Resolves the active language code: "en", "de", "ja", or "ar". */
    fun resolveLang(context: Context, overrideCode: String? = null): String {
        // A whitespace-only override counts as absent, so " " falls through to the stored
        // preference rather than resolving to English.
        val code = if (overrideCode.isNullOrBlank()) {
            // The file name "FlutterSharedPreferences" and the "flutter." key prefix match where
            // Flutter's shared_preferences plugin keeps its values on Android. That lets native
            // code read the Dart-side setting directly.
            val stored = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString(LOCALE_PREF_KEY, "")
            // Only the language part of the default locale is used, for example "de" for de-DE. A
            // missing or blank stored value defers to the device.
            if (stored.isNullOrBlank()) Locale.getDefault().language else stored
        } else {
            overrideCode
        }
        // Lowercasing with `Locale.ROOT` keeps the result independent of the device locale's case
        // rules. For example, " DE-at " becomes "de-at".
        val normalized = code.trim().lowercase(Locale.ROOT)
        // Matching is by prefix, so "ja_JP" resolves to "ja" and "ar-EG" to "ar". Anything
        // unmatched, such as "fr" or "pt-BR", resolves to "en". The three prefixes cannot overlap,
        // so branch order does not change the result.
        return when {
            normalized.startsWith("de") -> "de"
            normalized.startsWith("ar") -> "ar"
            normalized.startsWith("ja") -> "ja"
            else -> "en"
        }
    }

    /**
     * `lang` is expected to be a `resolveLang` result. Values such as "EN" or "de-DE" are not
     * normalized here and fall to the English branch.
     */
    fun dailyChannelName(lang: String) = when (lang) {
        "de" -> "Tägliche Aufgaben, Motivation & Abend-Erinnerungen"
        "ja" -> "毎日のタスク・モチベーション・夜のリマインダー"
        "ar" -> "المهام اليومية والتحفيز وتذكيرات المساء"
        else -> "Daily Tasks, Motivation & Evening Reminders"
    }

    /**
     * Longer companion text to `dailyChannelName`, switched on the same four codes.
     */
    fun dailyChannelDesc(lang: String) = when (lang) {
        "de" -> "Tägliche Aufgabenerinnerungen, Fokus-Motivation und Abend-Erinnerungen"
        "ja" -> "毎日のタスクリマインダー、集中モチベーション、夜のリマインダー"
        "ar" -> "تذكيرات يومية بالمهام، دفعات تحفيز، وتذكيرات مسائية هادئة"
        else -> "Daily task check-ins, warm motivation, and calm evening reminders"
    }

    /**
     * The morning group is a category, a title and a message. All three use the same `lang`
     * switch, so one resolved code yields a consistent set.
     */
    fun dailyMorningCategory(lang: String) = when (lang) {
        "de" -> "Aufgaben & Serie"
        "ja" -> "タスク＆連続記録"
        "ar" -> "المهام والسلسلة"
        else -> "Tasks & Streak"
    }

    fun dailyMorningTitle(lang: String) = when (lang) {
        "de" -> "🎯 Heutiger Fokus & Serienziel"
        "ja" -> "🎯 今日の集中＆連続記録目標"
        "ar" -> "🎯 تركيز اليوم وحصة السلسلة"
        else -> "🎯 Today's Focus & Streak Quota"
    }

    /**
     * Unlike the midday and evening messages, the morning message is a single fixed string per
     * language with no day rotation.
     */
    fun dailyMorningMsg(lang: String) = when (lang) {
        "de" -> "Schließe deine heutigen Aufgaben und Routinen ab, um deine Tagesserie zu sichern!"
        "ja" -> "今日のタスクとルーティンを完了して連続記録を伸ばしましょう！"
        "ar" -> "أكمل مهامك وروتيناتك اليوم لتثبيت سلسلتك اليومية. اضغط للبدء!"
        else -> "Complete at least a task and a routine today to keep your momentum alive. Tap to start Step 1!"
    }

    fun dailyMiddayCategory(lang: String) = when (lang) {
        "de" -> "Tägliche Motivation"
        "ja" -> "毎日のモチベーション"
        "ar" -> "تحفيز يومي"
        else -> "Daily Motivation"
    }

    fun dailyMiddayTitle(lang: String) = when (lang) {
        "de" -> "🌱 Mittags-Schwung"
        "ja" -> "🌱 昼のモメンタム・ブースト"
        "ar" -> "🌱 دفعة زخم منتصف اليوم"
        else -> "🌱 Midday Momentum Boost"
    }

    /**
     * With the default `dayIndex` of 0, the first message of the language's list is returned.
     */
    fun dailyMiddayMsg(lang: String, dayIndex: Int = 0): String {
        // Every language list holds five entries in the same order. The same `dayIndex` therefore
        // selects the matching message in each language.
        val messages = when (lang) {
            "de" -> listOf(
                "Du brauchst keinen perfekten Tag für echten Schwung. Wähle einen sanften 2-Minuten-Schritt — wir glauben an dich.",
                "Sei heute Nachmittag freundlich zu deinem Kopf. Trink einen Schluck Wasser, entspanne die Schultern und hake einen kleinen Erfolg ab.",
                "Fortschritt schlägt Perfektion jedes Mal. Selbst fünf ruhige Minuten an einer Aufgabe verändern den ganzen Nachmittag.",
                "Steckengeblieben oder im Verzug? Atme langsam durch und starte frisch — dein Wert wird niemals an einer Liste gemessen.",
                "Kleine Schritte summieren sich leise. Öffne TanFlows jederzeit für einen ruhigen nächsten Schritt ganz ohne Schuldgefühle."
            )
            "ja" -> listOf(
                "確かな勢いを作るのに完璧な1日は必要ありません。やさしい2分間のステップを1つ選びましょう。応援しています。",
                "今日の午後は自分の心にやさしく過ごしましょう。お水を一口飲んで肩の力を抜き、小さな達成を1つ重ねましょう。",
                "完璧よりも一歩の前進。たった5分間1つのタスクに静かに向き合うだけで、午後の流れが穏やかに変わります。",
                "手が止まっても予定より遅れても大丈夫。ゆっくり深呼吸して新しく始めましょう。あなたの価値はリストでは測れません。",
                "小さな一歩は静かに積み重なります。罪悪感ゼロで穏やかに次の一歩を踏み出したくなったら、いつでもTanFlowsを開いてください。"
            )
            "ar" -> listOf(
                "لا تحتاج إلى يوم مثالي لبناء زخم حقيقي. اختر خطوة لطيفة لمدة دقيقتين — نحن نشجعك من القلب.",
                "كن رحيماً بذهنك بعد ظهر اليوم. اشرب رشفة ماء، أرخِ كتفيك، وأنجز انتصاراً صغيراً واحداً.",
                "التقدّم يتفوق على الكمال دائماً. حتى خمس دقائق هادئة في مهمة واحدة تغيّر مسار يومك.",
                "توقفت أو تأخرت عن جدولك؟ خذ نفساً بطيئاً وابدأ من جديد — فقيمتك لا تُقاس بقائمة مهام أبداً.",
                "الخطوات الصغيرة تتراكم بهدوء. افتح TanFlows متى أردت خطوة تالية هادئة بلا أي شعور بالذنب."
            )
            else -> listOf(
                "You do not need a perfect day to build real momentum. Pick one gentle 2-minute step—we are cheering you on.",
                "Be kind to your mind this afternoon. Sip some water, drop your shoulders, and check off one small win.",
                "Progress beats perfection every time. Even five calm minutes on a single task shifts the whole afternoon.",
                "Stuck or behind schedule? Take one slow breath and start fresh—your worth is never measured by a checklist.",
                "Small steps add up quietly. Open TanFlows whenever you are ready for a calm, zero-guilt next move."
            )
        }
        // The double modulo keeps the index in range even for negative input. For 7: 7 % 5 = 2,
        // then (2 + 5) % 5 = 2. For -3: -3 % 5 = -3, then (-3 + 5) % 5 = 2. Because the lists are
        // never empty, this cannot divide by zero or go out of bounds.
        return messages[((dayIndex % messages.size) + messages.size) % messages.size]
    }

    fun dailyEveningCategory(lang: String) = when (lang) {
        "de" -> "Abend-Erinnerungen"
        "ja" -> "夜のリマインダー"
        "ar" -> "تذكيرات المساء"
        else -> "Evening Reminders"
    }

    fun dailyEveningTitle(lang: String) = when (lang) {
        "de" -> "🌙 Abend-Erinnerungen"
        "ja" -> "🌙 夜のリマインダー"
        "ar" -> "🌙 تذكيرات المساء"
        else -> "🌙 Evening Reminders"
    }

    /**
     * Follows the same rotation rules as `dailyMiddayMsg`, over its own list of five evening
     * messages.
     */
    fun dailyEveningMsg(lang: String, dayIndex: Int = 0): String {
        val messages = when (lang) {
            "de" -> listOf(
                "Sanfter Abend-Check-in: Schließe eine Kleinigkeit ab oder parke den Rest, damit sich der Abend leicht und friedlich anfühlt.",
                "Unerledigte Aufgaben sind menschlich, niemals ein Scheitern. Schreib offene Gedanken in den Gedanken-Dump und gönn deinem Kopf Ruhe.",
                "Nimm dir einen ruhigen Moment für eine Sache, die du heute gut gemeistert hast, egal wie klein. Du warst da, und das zählt.",
                "Schenke deinem Morgen-Ich einen leichten Start: Stell ein Glas Wasser bereit und wirf kurz einen Blick auf deine Morgenroutine.",
                "Erholung ist Teil deines Schwungs, nicht das Gegenteil davon. Komm heute sanft zur Ruhe — TanFlows bewahrt deine Liste sicher auf."
            )
            "ja" -> listOf(
                "やさしい夜のチェックイン：小さな気がかりを1つ片づけるか残りを保留にして、穏やかで軽い夜を過ごしましょう。",
                "終わらなかったタスクがあっても失敗ではありません。残った思考はブレインダンプに預けて、頭をゆっくり休ませましょう。",
                "どんなに小さなことでも、今日うまく向き合えたことを1つ静かに振り返ってみましょう。今日を過ごしただけで十分素敵です。",
                "明日の自分へ穏やかな朝をプレゼントしましょう。寝る前にコップ1杯のお水を用意して、朝のルーティンをさっと確認してみてください。",
                "休息はモメンタムの反対ではなく大切な一部です。今夜はゆったり羽を休めてください。リストはTanFlowsが朝まで守ります。"
            )
            "ar" -> listOf(
                "تذكير مسائي لطيف: أنجز تفصيلاً صغيراً واحداً أو اركن الباقي لتنعم بليلة خفيفة وهادئة.",
                "المهام غير المكتملة أمر إنساني طبيعي وليست فشلاً. أفرغ أفكارك العالقة في تفريغ الأفكار ودع عقلك يستريح.",
                "توقف لحظة هادئة لتلاحظ أمراً واحداً تعاملت معه جيداً اليوم مهما كان بسيطاً. حضورك يصنع الفرق.",
                "امنح نفسك صباحاً مريحاً غداً: جهّز كوب ماء وألقِ نظرة سريعة على روتين الصباح قبل النوم.",
                "الراحة جزء من زخمك وليست نقيضاً له. استرخِ بلطف الليلة — سيحفظ TanFlows قائمتك بأمان حتى الصباح."
            )
            else -> listOf(
                "Gentle evening check-in: wrap up one small loose end or park the rest so tonight feels light and peaceful.",
                "Unfinished tasks are human, never a failure. Unload lingering thoughts into Brain Dump and let your mind rest.",
                "Take a quiet moment to notice one thing you handled well today, however small. You showed up, and that counts.",
                "Gift tomorrow-you an easy morning: set out a glass of water and glance at your morning routine before bed.",
                "Rest is part of your momentum, not the opposite of it. Wind down gently tonight—TanFlows holds your list safely."
            )
        }
        // For example, `dayIndex` -10 gives -10 % 5 = 0, then (0 + 5) % 5 = 0, which is the first
        // evening message.
        return messages[((dayIndex % messages.size) + messages.size) % messages.size]
    }

    fun alarmChannelName(lang: String) = when (lang) {
        "de" -> "TanFlows Alarme & Erinnerungen"
        "ja" -> "TanFlows アラーム＆リマインダー"
        "ar" -> "منبهات وتذكيرات TanFlows"
        else -> "TanFlows Alarms & Reminders"
    }

    /**
     * The English description has a clause about waking the device that the German, Japanese and
     * Arabic texts do not carry.
     */
    fun alarmChannelDesc(lang: String) = when (lang) {
        "de" -> "Wichtige Alarme und Tonhinweise"
        "ja" -> "高優先度のアラームとサウンド通知"
        "ar" -> "منبهات وتنبيهات صوتية عالية الأولوية"
        else -> "High-priority alarms and sound alerts that wake the device"
    }

    fun alarmActiveSubText(lang: String) = when (lang) {
        "de" -> "Alarm aktiv"
        "ja" -> "アラーム作動中"
        "ar" -> "المنبه نشط"
        else -> "Alarm Active"
    }

    fun alarmDefaultTitle(lang: String) = when (lang) {
        "de" -> "⏰ TanFlows Alarm"
        "ja" -> "⏰ TanFlows アラーム"
        "ar" -> "⏰ منبه TanFlows"
        else -> "⏰ TanFlows Alarm"
    }

    /**
     * Fixed text with no parameters. It needs no routine or task name, so it can be shown when
     * neither is available.
     */
    fun alarmDefaultMessage(lang: String) = when (lang) {
        "de" -> "Zeit für deine geplante Routine!"
        "ja" -> "予定されたルーティンの時間です！"
        "ar" -> "حان وقت روتينك المجدول!"
        else -> "Time for your scheduled routine!"
    }

    /**
     * `name` is inserted verbatim, without trimming or escaping. An empty name yields "⏰ Routine:
     * ".
     */
    fun alarmRoutineTitle(lang: String, name: String) = when (lang) {
        "de" -> "⏰ Routine: $name"
        "ja" -> "⏰ ルーティン: $name"
        "ar" -> "⏰ روتين: $name"
        else -> "⏰ Routine: $name"
    }

    fun alarmRoutineMessage(lang: String, name: String) = when (lang) {
        "de" -> "Zeit, „$name\u201C zu starten!"
        "ja" -> "「$name」を始める時間です！"
        "ar" -> "حان وقت بدء «$name»!"
        else -> "Time to start $name!"
    }

    fun alarmTaskTitle(lang: String, title: String) = when (lang) {
        "de" -> "⏰ Aufgabe: $title"
        "ja" -> "⏰ タスク: $title"
        "ar" -> "⏰ مهمة: $title"
        else -> "⏰ Task: $title"
    }

    /**
     * `timeStr` is inserted as given. The caller decides the clock format, and this function adds
     * only the surrounding words.
     */
    fun alarmTaskMessage(lang: String, timeStr: String) = when (lang) {
        "de" -> "Geplant um $timeStr"
        "ja" -> "$timeStr の予定タスクです"
        "ar" -> "مجدولة في $timeStr"
        else -> "Scheduled for $timeStr"
    }

    /**
     * Name text for the channel of the running-routine timer. Its description comes from
     * `timerChannelDesc`.
     */
    fun timerChannelName(lang: String) = when (lang) {
        "de" -> "Aktiver Routine-Player"
        "ja" -> "実行中のルーティンプレイヤー"
        "ar" -> "مشغّل الروتين النشط"
        else -> "Active Routine Player"
    }

    fun timerChannelDesc(lang: String) = when (lang) {
        "de" -> "Zeigt Fortschritt und Steuerung während einer aktiven Routine"
        "ja" -> "実行中のルーティンの進捗と操作ボタンを表示します"
        "ar" -> "يعرض التقدم وأزرار التحكم أثناء تشغيل الروتين"
        else -> "Displays progress and controls during an active routine"
    }

    /**
     * A name is replaced only when both the id and the exact English seed name match. The
     * comparison is case-sensitive. For example, ("routine_morning", "Morning Momentum", "de")
     * gives "Morgen-Schwung", but ("routine_morning", "My Morning", "de") keeps "My Morning". For
     * English, and for unknown ids, the input is returned unchanged.
     */
    fun localizeSeededRoutineIfUnmodified(id: String, name: String, lang: String): String = when (id) {
        "routine_morning" -> if (name == "Morning Momentum") when (lang) {
            "de" -> "Morgen-Schwung"
            "ja" -> "朝のモメンタム"
            "ar" -> "زخم الصباح"
            else -> name
        } else name
        "routine_work_start" -> if (name == "Deep Work Kickoff") when (lang) {
            "de" -> "Fokus-Start"
            "ja" -> "ディープワーク開始"
            "ar" -> "انطلاقة العمل العميق"
            else -> name
        } else name
        "routine_evening" -> if (name == "Evening Winddown") when (lang) {
            "de" -> "Abend-Ausklang"
            "ja" -> "夜のクールダウン"
            "ar" -> "تهدئة المساء"
            else -> name
        } else name
        else -> name
    }

    /**
     * Uses the same rule for the seeded tasks. For example, ("task_2", "Schedule dentist
     * appointment", "ja") returns the Japanese title. A renamed task_2 keeps the user's title in
     * every language.
     */
    fun localizeSeededTaskIfUnmodified(id: String, title: String, lang: String): String = when (id) {
        "task_1" -> if (title == "Review today's top priority project") when (lang) {
            "de" -> "Wichtigstes Projekt für heute durchgehen"
            "ja" -> "今日の最優先プロジェクトを確認する"
            "ar" -> "مراجعة المشروع ذي الأولوية القصوى لليوم"
            else -> title
        } else title
        "task_2" -> if (title == "Schedule dentist appointment") when (lang) {
            "de" -> "Zahnarzttermin vereinbaren"
            "ja" -> "歯科の予約を入れる"
            "ar" -> "حجز موعد طبيب الأسنان"
            else -> title
        } else title
        "task_3" -> if (title == "Take 15-minute walk outside for daylight") when (lang) {
            "de" -> "15 Minuten Spaziergang im Tageslicht machen"
            "ja" -> "日光を浴びに15分間外を散歩する"
            "ar" -> "المشي 15 دقيقة في الخارج للتعرض لضوء النهار"
            else -> title
        } else title
        else -> title
    }

    /**
     * `minSec` is preformatted by the caller. Only word order changes per language: English puts
     * the time first, and the other languages put it after the label.
     */
    fun timerRemainingStatus(lang: String, minSec: String) = when (lang) {
        "de" -> "Noch $minSec"
        "ja" -> "残り $minSec"
        "ar" -> "متبقٍ $minSec"
        else -> "$minSec remaining"
    }

    /**
     * The "+" sign is added here, so the caller passes an unsigned duration. For example, "02:15"
     * becomes "+02:15 overtime".
     */
    fun timerOvertimeStatus(lang: String, minSec: String) = when (lang) {
        "de" -> "+$minSec Überzeit"
        "ja" -> "+$minSec 超過"
        "ar" -> "+$minSec وقت إضافي"
        else -> "+$minSec overtime"
    }

    /**
     * The time appears in parentheses after the paused label in every language.
     */
    fun timerPausedStatus(lang: String, minSec: String) = when (lang) {
        "de" -> "Pausiert ($minSec)"
        "ja" -> "一時停止中 ($minSec)"
        "ar" -> "متوقف مؤقتاً ($minSec)"
        else -> "Paused ($minSec)"
    }

    /**
     * Generic title for use when no routine name is at hand. The English and German text are
     * identical.
     */
    fun routineFallbackTitle(lang: String) = when (lang) {
        "de" -> "Routine"
        "ja" -> "ルーティン"
        "ar" -> "روتين"
        else -> "Routine"
    }

    /**
     * Generic title for use when no step title is at hand.
     */
    fun activeStepFallbackTitle(lang: String) = when (lang) {
        "de" -> "Aktiver Schritt"
        "ja" -> "実行中のステップ"
        "ar" -> "الخطوة النشطة"
        else -> "Active Step"
    }

    fun actionPause(lang: String) = when (lang) {
        "de" -> "Pause"
        "ja" -> "一時停止"
        "ar" -> "إيقاف مؤقت"
        else -> "Pause"
    }

    /**
     * In German, `actionResume` and `actionNext` both return "Weiter", so those two labels read
     * the same.
     */
    fun actionResume(lang: String) = when (lang) {
        "de" -> "Weiter"
        "ja" -> "再開"
        "ar" -> "استئناف"
        else -> "Resume"
    }

    fun actionSkip(lang: String) = when (lang) {
        "de" -> "Überspringen"
        "ja" -> "スキップ"
        "ar" -> "تخطي"
        else -> "Skip"
    }

    /**
     * Button label for adding one minute. German and Arabic use their own abbreviations for
     * minutes.
     */
    fun actionAddMin(lang: String) = when (lang) {
        "de" -> "+1 Min."
        "ja" -> "+1分"
        "ar" -> "+1 د"
        else -> "+1 Min"
    }

    fun actionNext(lang: String) = when (lang) {
        "de" -> "Weiter"
        "ja" -> "次へ"
        "ar" -> "التالي"
        else -> "Next"
    }

    fun actionFinish(lang: String) = when (lang) {
        "de" -> "Fertig"
        "ja" -> "完了"
        "ar" -> "إنهاء"
        else -> "Finish"
    }

    // ───────────────────────────────────────────────────────────────────
    // Home-screen widget strings
    // ───────────────────────────────────────────────────────────────────

    fun widgetTasksHeader(lang: String) = when (lang) {
        "de" -> "AUFGABEN (PRIORITÄT • DRINGEND • OFFEN)"
        "ja" -> "タスク（最優先 • 緊急 • 残り）"
        "ar" -> "المهام (الأولوية • العاجلة • المتبقية)"
        else -> "TASKS (PRIORITY • URGENT • REMAINING)"
    }

    /**
     * Every variant starts with "• ", so the text reads as a separated suffix when placed after
     * other text.
     */
    fun widgetSyncIndicator(lang: String) = when (lang) {
        "de" -> "• Sync"
        "ja" -> "• 同期"
        "ar" -> "• مزامنة"
        else -> "• Sync"
    }

    /**
     * Title and subtitle for the widget's locked state. The subtitle names the 4×2 size in every
     * language.
     */
    fun widgetProLockedTitle(lang: String) = when (lang) {
        "de" -> "TanFlows Pro freischalten"
        "ja" -> "TanFlows Proを解放"
        "ar" -> "افتح TanFlows Pro"
        else -> "Unlock TanFlows Pro"
    }

    fun widgetProLockedSubtitle(lang: String) = when (lang) {
        "de" -> "Tippen, um das 4×2-Fokus-Widget zu aktivieren"
        "ja" -> "タップして4×2ライブフォーカスウィジェットを有効化"
        "ar" -> "انقر لتفعيل ويدجت التركيز المباشر 4×2"
        else -> "Tap to activate the 4×2 live focus widget"
    }

    /**
     * Shown when there are no pending tasks, as distinct from `widgetLoadingTasks`, which covers
     * the time before task data is available.
     */
    fun widgetEmptyTasks(lang: String) = when (lang) {
        "de" -> "Keine offenen Aufgaben. Tippe, um Fokus zu setzen."
        "ja" -> "未完了のタスクはありません。タップして追加しましょう。"
        "ar" -> "لا توجد مهام معلقة. اضغط لإضافة تركيزك."
        else -> "No pending tasks. Tap to add your focus."
    }

    fun widgetLoadingTasks(lang: String) = when (lang) {
        "de" -> "Aufgaben werden geladen..."
        "ja" -> "タスクを読み込み中..."
        "ar" -> "جارٍ تحميل مهامك..."
        else -> "Loading your tasks..."
    }

    /**
     * `days` is printed as a plain integer with a one-letter day suffix per language, and is not
     * clamped. `quota` is inserted as given. For example, days=5 and quota "2/3" give "⚡ 5D • 2/3"
     * in English and "⚡ 5T • 2/3" in German.
     */
    fun widgetStreakBadgeFallback(lang: String, days: Int, quota: String) = when (lang) {
        "de" -> "⚡ ${days}T • $quota"
        "ja" -> "⚡ ${days}日 • $quota"
        "ar" -> "⚡ ${days}ي • $quota"
        else -> "⚡ ${days}D • $quota"
    }

    /**
     * Display name used when a device alarm sound has no other name to show.
     */
    fun deviceAlarmFallbackName(lang: String) = when (lang) {
        "de" -> "Geräte-Alarmton"
        "ja" -> "端末のアラーム音"
        "ar" -> "منبه الجهاز"
        else -> "Device Alarm"
    }

    /**
     * English and German use all capitals. The Japanese and Arabic labels have no case.
     */
    fun stopAlarmAction(lang: String) = when (lang) {
        "de" -> "ALARM STOPPEN"
        "ja" -> "アラームを停止"
        "ar" -> "إيقاف المنبه"
        else -> "STOP ALARM"
    }

    /**
     * Title text for choosing an alarm sound, switched on the same four codes as every other
     * string.
     */
    fun selectAlarmSoundTitle(lang: String) = when (lang) {
        "de" -> "Alarmton auswählen"
        "ja" -> "アラーム音を選択"
        "ar" -> "اختر نغمة المنبه"
        else -> "Select Alarm Sound"
    }
}
