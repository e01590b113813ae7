/*
 * Pins the vision test's rules by driving LevelChecker and VisionTestController with scripted
 * answers and AEyeGestureDetector with synthetic touches. The checker and controller ask for
 * answers on the main thread, so their work runs in coroutines while the test pumps the main
 * looper with waitUntil until they finish. Levels are compared and numbered by enum ordinal:
 * Level1 is number 1.
 */
package com.syrirex.common

import android.view.View
import com.syrirex.AppTest
import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.UserInputGesture
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.ui.mobile.fragments.vt.swipe
import com.syrirex.ui.mobile.fragments.vt.tap
import com.syrirex.ui.mobile.fragments.vt.vtSteps.AEyeGestureDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration

/** The rules the vision test rests on: a level's pass or fail, the staircase of levels, and how touches become answers. */
class VisionTestRulesTest : AppTest() {

    /** Checks [level] with [answers], one a letter: r the shown direction, w another one, s stop. */
    private fun passes(level: AEyeLevel, answers: String, testMode: String? = null): Boolean {
        val given = answers.iterator()
        var index = 0
        lateinit var checker: LevelChecker
        // checker is lateinit because the input lambda reads checker.directions, which exists only
        // after construction; row 1 holds the level's own letters.
        checker = LevelChecker(testMode, { _, _ -> }, level, {
            val letter = checker.directions[1][index++]
            when (given.next()) {
                'r' -> UserInputGesture.Direction(letter)
                'w' -> UserInputGesture.Direction(EDirection.values().first { it != letter })
                else -> UserInputGesture.Stop
            }
        }, {})
        // The checker reads answers on the main thread, which the test runs.
        val result = CoroutineScope(Dispatchers.IO).async { checker.check() }
        waitUntil { result.isCompleted }
        assertFalse("answers left over", given.hasNext())
        // The job has already completed, so await returns at once.
        return runBlocking { result.await() }
    }

    @Test
    fun levelPassesOnMostAnswersRightOrThreeInARowAndFailsOnMostWrongOrThreeMissesInARow() {
        // Level8: "rwrwr" is three right of five; "wwrrr" ends with three right in a row; "rwww"
        // is mostly wrong; "rsws" fails on three misses in a row, stops counting as misses. Level1
        // shows three letters, so two right pass and a wrong then a stop fail. Level12 in mode
        // "5.0" fails without asking a single question.
        assertTrue(passes(AEyeLevel.Level8, "rwrwr"))
        assertTrue(passes(AEyeLevel.Level8, "wwrrr"))
        assertTrue(passes(AEyeLevel.Level11, "rrr"))
        assertFalse(passes(AEyeLevel.Level8, "rwww"))
        assertFalse(passes(AEyeLevel.Level8, "rsws"))
        assertTrue(passes(AEyeLevel.Level1, "rr"))
        assertFalse(passes(AEyeLevel.Level1, "ws"))
        assertFalse(passes(AEyeLevel.Level12, "", testMode = "5.0"))
    }

    @Test
    fun levelShowsItsRowBetweenTheRowsAboveAndBelowAndNoneBeyondTheEnds() {
        fun rows(level: AEyeLevel) = LevelChecker(null, { _, _ -> }, level, { UserInputGesture.Stop }, {}).directions.map { it.size }
        // Level1 has no row above it and Level14 none below; each other level shows the rows of
        // its neighbours beside its own.
        assertEquals(listOf(0, 3, 3), rows(AEyeLevel.Level1))
        assertEquals(listOf(6, 7, 8), rows(AEyeLevel.Level10))
        assertEquals(listOf(8, 8, 0), rows(AEyeLevel.Level14))
    }

    /**
     * Tests one eye of a child who reads every letter down to [sees] (none when null) and stops at smaller
     * ones; answers the eye's result and the levels shown, by number.
     */
    private fun staircase(sees: AEyeLevel?, leftEye: Boolean = false): Pair<AEyeLevel, List<Int>> {
        val shown = mutableListOf<AEyeLevel>()
        var letters = emptyList<EDirection>()
        var index = 0
        val controller = VisionTestController(app).apply {
            singleMeasurementResult = { _, _ -> }
            // index resets on every level shown, so each level's answers start from its first
            // letter.
            uiShowLevel = { level, directions -> shown += level; letters = directions[1]; index = 0 }
            uiWaitUserInput = {
                val letter = letters[index++]
                if (sees != null && shown.last() <= sees) UserInputGesture.Direction(letter) else UserInputGesture.Stop
            }
        }
        val test = if (leftEye) controller.testLeftEye(-1) else controller.testRightEye(-1)
        waitUntil { test.isCompleted }
        // Called only after the test coroutine has completed.
        controller.finish()
        return (if (leftEye) controller.leftEyeLevel else controller.rightEyeLevel) to shown.map { it.ordinal + 1 }
    }

    @Test
    fun staircaseStartsAtLevel9ClimbsToTheFirstFailAndDescendsToTheFirstPass() {
        // Reading to Level11: 9, 10 and 11 pass and 12 fails, so the result is 11. Reading to
        // Level7: 9 and 8 fail and 7 passes, so the result is 7.
        assertEquals(AEyeLevel.Level11 to listOf(9, 10, 11, 12), staircase(AEyeLevel.Level11))
        assertEquals(AEyeLevel.Level7 to listOf(9, 8, 7), staircase(AEyeLevel.Level7, leftEye = true))
    }

    @Test
    fun staircaseStopsAtTheEndsOfTheScale() {
        // Passing every level climbs to Level14 and stops there, as there is no higher level;
        // reading nothing descends to Level1 and stops.
        assertEquals(AEyeLevel.Level14 to (9..14).toList(), staircase(AEyeLevel.Level14))
        assertEquals(AEyeLevel.Level1 to (9 downTo 1).toList(), staircase(null))
    }

    private val answers = mutableListOf<String>()
    /**
     * lazy, so the view and detector are created with the app only when a test first touches the
     * panel; every answer is recorded by its toString.
     */
    private val panel by lazy { View(app).apply { setOnTouchListener(AEyeGestureDetector(app) { answers += it.toString() }) } }

    private fun answerTo(dx: Float, dy: Float): String? {
        answers.clear()
        swipe(panel, dx, dy)
        // null when the swipe gave no answer, and also when it gave more than one.
        return answers.singleOrNull()
    }

    @Test
    fun swipeCountsFromEightyPixelsAndOutsideTheDiagonalBand() {
        // 79 pixels gives no answer; 80 is the smallest distance that counts.
        assertEquals(null, answerTo(79f, 0f))
        assertEquals("RIGHT", answerTo(80f, 0f))
        assertEquals("UP", answerTo(0f, -200f))
        assertEquals("DOWN", answerTo(70f, 100f)) // 35° from the vertical
        // 73 by 100 is about 36° from the vertical, inside the diagonal band, so no answer.
        assertEquals(null, answerTo(73f, 100f))
        // 142 by 100 is about 54.8° from the vertical, still inside the band.
        assertEquals(null, answerTo(-142f, 100f))
        assertEquals("LEFT", answerTo(-143f, 100f)) // 55°
    }

    @Test
    fun doubleTapStopsWhileASingleTapIsOnlyATap() {
        tap(panel, times = 2)
        // A second of main-clock time lets the detector's double-tap timeout run out, so the
        // gesture is reported.
        pass(Duration.ofSeconds(1))
        assertEquals(listOf("STOP"), answers)

        answers.clear()
        tap(panel)
        pass(Duration.ofSeconds(1))
        assertEquals(listOf("TAP"), answers)
    }
}
