/*
 * Drives RoutineTimerService through its static calls and its notification buttons, and lets time
 * pass by idling the main looper. Each check reads the posted notification or the map from
 * getTimerState. Every action is followed by Host.settle() before anything is asserted. tearDown
 * resets Host and marks the app as foreground again, because one test switches it to background
 * and the foreground/background mode decides between auto-advance and overtime.
 */
package com.dalvivia.adhdflow

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The app's classes are instrumented so that their clock is Robolectric's, which the tests advance. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalvivia.adhdflow"])
class RoutineTimerServiceTest {

    @After
    fun tearDown() {
        Host.reset()
        RoutineTimerService.notifyAppForegroundChanged(app, true)
    }

    /**
     * Defaults give a manual routine of three steps, at step 0, with 120 seconds and revision 1.
     */
    private fun start(
        type: String = RoutineTimerService.SESSION_TYPE_ROUTINE,
        remaining: Int = 120,
        stepIndex: Int = 0,
        totalSteps: Int = 3,
        autoPlay: Boolean = false,
        revision: Long = 1L,
        phase: String = "routine_step",
        steps: String? = null,
    ) {
        // remaining fills both duration arguments, so the step's target equals its start time: in
        // the add-minute case the target becomes 10 + 60 = 70.
        RoutineTimerService.start(
            app, type, "s1", "Morning", "Water", stepIndex, totalSteps, remaining, remaining, 0, false,
            autoPlay = autoPlay, phase = phase, actionRevision = revision, stepsJson = steps
        )
        Host.settle()
    }

    /** Taps one of the timer notification's buttons: 0 pause or resume, 1 add a minute, 2 next. */
    private fun press(button: Int) {
        // single() fails on zero or several notifications, so every press also checks that exactly
        // one is shown.
        notifications().single().actions[button].actionIntent.send()
        Host.settle()
    }

    private fun pass(seconds: Long) {
        // idleFor moves Robolectric's clock and runs the main-looper work that falls due, which
        // the instrumented service takes as elapsed seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Host.settle()
    }

    private fun state() = RoutineTimerService.getTimerState(app)!!

    @Test
    fun notificationCountsDownAndItsButtonsPauseResumeAndAdvance() {
        start(steps = """[{"title":"Water","targetDurationSeconds":120},{"title":"Stretch","targetDurationSeconds":90}]""")
        val shown = notifications().single()
        // The title is the routine name uppercased with the 1-based step out of totalSteps: index
        // 0 of 3 shows "(1/3)".
        assertEquals("MORNING (1/3)", shown.title())
        assertEquals("Water • 02:00 remaining", shown.text())
        assertEquals(listOf("Pause", "+1 Min", "Next"), shown.actions.map { it.title.toString() })

        // 120 − 5 = 115 seconds, shown as 01:55.
        pass(5)
        assertEquals("Water • 01:55 remaining", notifications().single().text())
        press(0)
        assertEquals("Water • Paused (01:55)", notifications().single().text())
        assertEquals("Resume", notifications().single().actions[0].title)
        press(0)
        assertEquals(true, state()["isRunning"])
        press(2)
        assertEquals("MORNING (2/3)", notifications().single().title())
        // Next loads the second step's own 90-second target.
        assertEquals("Stretch • 01:30 remaining", notifications().single().text())
        assertEquals(1, state()["stepIndex"])
    }

    @Test
    fun backgroundTickerAdvancesAutoPlayRoutinesAndEndsSprints() {
        // Background mode is set before start so that the ticker auto-advances instead of counting
        // overtime.
        RoutineTimerService.notifyAppForegroundChanged(app, false)
        // The first step has no target, so it runs the 3 seconds given; its expiry moves on to
        // Stretch with 45 seconds.
        start(remaining = 3, autoPlay = true, steps = """[{"title":"Water"},{"title":"Stretch","targetDurationSeconds":45}]""")
        pass(3)
        assertEquals(1, state()["stepIndex"])
        assertEquals("Stretch • 00:45 remaining", notifications().single().text())
        assertEquals("native", state()["origin"])

        // Revision 20 is above everything used so far in this test, so the new sprint replaces the
        // routine session.
        start(type = RoutineTimerService.SESSION_TYPE_FOCUS_SPRINT, remaining = 3, phase = "focus", revision = 20L)
        // 4 seconds outlasts the 3-second sprint, which ends and takes its notification with it.
        pass(4)
        assertEquals(true, state()["isFinished"])
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun routineInForegroundCountsOvertimeInsteadOfAdvancing() {
        start(remaining = 10, autoPlay = true)
        // In the foreground the 10-second step stays put, and the 20 seconds past zero count as
        // overtime.
        pass(30)
        assertEquals(0, state()["stepIndex"])
        assertEquals(20, state()["overtimeSeconds"])
        assertEquals("Water • +00:20 overtime", notifications().single().text())
    }

    @Test
    fun staleRevisionsAreRefusedForUpdateAndStopButNotForStart() {
        start(remaining = 120, revision = 5L)
        // Revision 3 is below the current 5, so both this update and the following stop leave the
        // session unchanged.
        RoutineTimerService.update(app, "routine", "s1", "Morning", "Water", 0, 3, 30, 30, 0, false, actionRevision = 3L)
        Host.settle()
        assertEquals(120, state()["remainingSeconds"])
        RoutineTimerService.stop(app, 3L)
        Host.settle()
        assertEquals(true, state()["isActive"])

        start(remaining = 60, revision = 2L)
        assertEquals(60, state()["remainingSeconds"])
        // start takes the lower revision 2 but records 6, one past the highest revision seen (5).
        assertEquals(6L, state()["actionRevision"])

        // A stop with revision 0 is accepted even though the current revision is 6.
        RoutineTimerService.stop(app, 0L)
        Host.settle()
        assertEquals(false, state()["isActive"])
        assertEquals(false, state()["isRunning"])
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun addMinuteCancelsOvertimeFirstAndPauseFreezesTheCount() {
        start(remaining = 10)
        pass(30)
        // After 30 seconds on a 10-second step there are 20 seconds of overtime. +1 Min first
        // cancels them, which leaves 60 − 20 = 40 remaining.
        press(1)
        assertEquals(40, state()["remainingSeconds"])
        assertEquals(0, state()["overtimeSeconds"])
        assertEquals(60, state()["bonusSeconds"])
        assertEquals(70, state()["targetDurationSeconds"])

        // While paused, 10 seconds pass with no change; after resuming, 5 seconds bring 40 down to
        // 35.
        press(0)
        pass(10)
        assertEquals(40, state()["remainingSeconds"])
        press(0)
        pass(5)
        assertEquals(35, state()["remainingSeconds"])

        // 35 seconds run out, and the other 65 become overtime; the pause then holds the count
        // steady for reading.
        pass(100)
        press(0)
        assertEquals(65, state()["overtimeSeconds"])
        // The added 60 seconds cover only part of the 65 seconds of overtime, leaving 5 seconds of
        // overtime and none remaining.
        press(1)
        assertEquals(5, state()["overtimeSeconds"])
        assertEquals(0, state()["remainingSeconds"])
    }

    @Test
    fun nextOnTheLastRoutineStepCompletes() {
        // Index 2 is the last of three steps, so the Next button reads "Finish".
        start(stepIndex = 2)
        assertEquals("Finish", notifications().single().actions[2].title)
        press(2)
        assertEquals(true, state()["isFinished"])
        // The finished session stays active in the state, while the service stops and the
        // notification goes away.
        assertEquals(true, state()["isActive"])
        assertFalse(RoutineTimerService.isRunning)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun marathonRunsFocusBreakFocusCoolDownThenCompletes() {
        start(type = RoutineTimerService.SESSION_TYPE_FOCUS_MARATHON, remaining = 1500, stepIndex = 1, totalSteps = 2, phase = "focus")
        // Next after a focus session opens a 300-second short break, paused.
        press(2)
        assertEquals("shortBreak", state()["phase"])
        assertEquals(300, state()["remainingSeconds"])
        assertEquals(false, state()["isRunning"])
        press(2)
        assertEquals("focus", state()["phase"])
        assertEquals(2, state()["stepIndex"])
        assertEquals("FOCUS MARATHON (FOCUS) (2/2)", notifications().single().title())
        // 25:00 is the 1500 seconds each focus session was given.
        assertEquals("Session 2 of 2 • Paused (25:00)", notifications().single().text())
        // Next after the last focus session goes to a 660-second cool-down, and Next there
        // finishes the marathon.
        press(2)
        assertEquals("coolDown", state()["phase"])
        assertEquals(660, state()["remainingSeconds"])
        press(2)
        assertEquals(true, state()["isFinished"])
    }
}
