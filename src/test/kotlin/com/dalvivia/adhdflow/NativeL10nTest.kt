/*
 * Checks NativeL10n's native texts against fixed strings. resolveLang takes a non-blank override
 * first, then the app locale stored in the Flutter preferences, then the device locale, and
 * reduces each to a supported two-letter code, with English for anything else. The daily message
 * rotation wraps any index. Seeded routine and task names are translated only while their id and
 * exact English seed title still match.
 */
package com.dalvivia.adhdflow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NativeL10nTest {

    @Test
    fun textsFollowTheResolvedLanguage() {
        // With no override passed, resolveLang reads this stored key ahead of the device locale.
        flutterPrefs().edit().putString("flutter.app_locale_code_v1", "ja").commit()
        val lang = NativeL10n.resolveLang(app)
        assertEquals("ja", lang)
        assertEquals("アラームを停止", NativeL10n.stopAlarmAction(lang))
        assertEquals("ALARM STOPPEN", NativeL10n.stopAlarmAction("de"))
        assertEquals("إيقاف المنبه", NativeL10n.stopAlarmAction("ar"))
        // French is not supported, so the English text comes back.
        assertEquals("STOP ALARM", NativeL10n.stopAlarmAction("fr"))
        assertEquals("⏰ Routine: Yoga", NativeL10n.alarmRoutineTitle("en", "Yoga"))
        assertEquals("Zeit, „Yoga“ zu starten!", NativeL10n.alarmRoutineMessage("de", "Yoga"))
        assertEquals("+02:15 overtime", NativeL10n.timerOvertimeStatus("en", "02:15"))
        assertEquals("⚡ 5日 • 2/3", NativeL10n.widgetStreakBadgeFallback("ja", 5, "2/3"))
    }

    @Test
    fun resolveLangPrefersOverrideThenStoredThenDeviceAndMatchesPrefixes() {
        // Locale.setDefault changes the whole JVM, so the device locale is saved here and restored
        // in finally to keep it from leaking into other tests.
        val device = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            // Nothing is stored yet, so the device locale GERMANY gives "de".
            assertEquals("de", NativeL10n.resolveLang(app))
            flutterPrefs().edit().putString("flutter.app_locale_code_v1", "ar-EG").commit()
            assertEquals("ar", NativeL10n.resolveLang(app))
            // A blank override is ignored and the stored "ar-EG" is used instead.
            assertEquals("ar", NativeL10n.resolveLang(app, "  "))
            assertEquals("ja", NativeL10n.resolveLang(app, "ja_JP"))
            // The override is trimmed and lowercased, and the region after "-" or "_" is dropped:
            // " DE-at " becomes "de".
            assertEquals("de", NativeL10n.resolveLang(app, " DE-at "))
            // An unsupported override gives English, not the stored or device language.
            assertEquals("en", NativeL10n.resolveLang(app, "pt-BR"))
        } finally {
            Locale.setDefault(device)
        }
    }

    @Test
    fun dayRotationWrapsNegativeAndLargeIndexes() {
        // These pairs agree with a five-message cycle: -3 wraps to 2, 7 to 2 and -10 to 0.
        assertEquals(NativeL10n.dailyMiddayMsg("de", 2), NativeL10n.dailyMiddayMsg("de", -3))
        assertEquals(NativeL10n.dailyEveningMsg("en", 2), NativeL10n.dailyEveningMsg("en", 7))
        assertEquals(NativeL10n.dailyEveningMsg("ar", 0), NativeL10n.dailyEveningMsg("ar", -10))
        // Neighbouring indexes must differ, so the rotation cannot return one constant message.
        assertNotEquals(NativeL10n.dailyMiddayMsg("en", 0), NativeL10n.dailyMiddayMsg("en", 1))
    }

    @Test
    fun seededNamesAreTranslatedOnlyWhileUnmodified() {
        assertEquals("Morgen-Schwung", NativeL10n.localizeSeededRoutineIfUnmodified("routine_morning", "Morning Momentum", "de"))
        assertEquals("My Morning", NativeL10n.localizeSeededRoutineIfUnmodified("routine_morning", "My Morning", "de"))
        // The title matches the seed but the id does not, so the name is left as is.
        assertEquals("Morning Momentum", NativeL10n.localizeSeededRoutineIfUnmodified("routine_evening", "Morning Momentum", "de"))
        assertEquals("歯科の予約を入れる", NativeL10n.localizeSeededTaskIfUnmodified("task_2", "Schedule dentist appointment", "ja"))
        // The comparison is case-sensitive, so a lowercased seed title counts as modified.
        assertEquals("schedule dentist appointment", NativeL10n.localizeSeededTaskIfUnmodified("task_2", "schedule dentist appointment", "ja"))
    }
}
