/*
 * Runs one scored round of direction answers for a single AEyeLevel and decides whether it passes
 * or fails. At construction it draws random directions into directions for the level below, the
 * level itself and the level above, and check() grades answers only against the middle list.
 * check() suspends for each gesture on the main dispatcher and reports every graded answer through
 * singleMeasurementResult. It calls errorNotifier on each miss and returns early once a pass or
 * fail limit is hit. Its counters are fields that are reset at the start of each check(), so calls
 * must not overlap, and reGenerateDirections() gives a fresh sequence between rounds.
 */
package com.syrirex.common

import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.UserInputGesture
import com.syrirex.repo.data.model.AEyeLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Random
import kotlin.math.roundToInt

class LevelChecker(
    private val testMode: String?,
    private val singleMeasurementResult: suspend (Boolean, AEyeLevel) -> Unit,
    val level: AEyeLevel,
    val suspendForUserInput: suspend () -> UserInputGesture,
    private val errorNotifier: () -> Unit,
    // The letters shown for this level: a tablet shows AEyePadLevel's count, which is 2 on levels 1-3.
    private val count: Int = level.count
) {
    /**
     * Holds three lists after init: index 0 for the lower level, 1 for this level and 2 for the
     * higher level. A missing neighbour leaves an empty list, so these indexes never shift.
     */
    var directions: ArrayList<List<EDirection>> = ArrayList()
    /**
     * Seeded from the clock, so two checkers built in the same millisecond draw the same
     * directions.
     */
    private val random = Random(System.currentTimeMillis())

    /**
     * This many misses or stops in a row fail the round even while incorrect is still below
     * failThreshold. For count 8 (failThreshold 4), three straight misses end it.
     */
    private val skipMaxTimes = 3
    private val maxConsecutiveSuccesses = 3

    private var _5_0mode = true

    init {
        initDirections()
    }

    // 为上一级、当前级和下一级分别生成随机方向，不存在的级别留空
    private fun initDirections() {
        val lowerDirections = ArrayList<EDirection>()
        val currentDirections = ArrayList<EDirection>()
        val higherDirections = ArrayList<EDirection>()
        // Lower and higher mean the AEyeLevel constants declared just before and just after this
        // one.
        var levelIndex = level.ordinal
        lowerDirections.clear()
        try {
            // At the first level the index is -1, which throws before anything is added, so the
            // catch below leaves lowerDirections empty and construction carries on.
            for (i in 0 until AEyeLevel.values()[levelIndex - 1].count) {
                var s: EDirection
                do {
                    s = randDirection(random)
                } while (lowerDirections.isNotEmpty() && s == lowerDirections.last()) // 保证新的方向和前一个不等
                lowerDirections.add(s)
            }
        } catch (e: Exception) {
            Timber.e("没有本行级别")
        }
        directions.add(lowerDirections)
        currentDirections.clear()
        // Only neighbouring entries are kept different, so a direction can come back after a
        // different one in between.
        for (i in 0 until AEyeLevel.values()[levelIndex].count) {
            var s: EDirection
            do {
                s = randDirection(random)
            } while (currentDirections.isNotEmpty() && s == currentDirections.last()) // 保证新的方向和前一个不等
            currentDirections.add(s)
        }
        directions.add(currentDirections)
        higherDirections.clear()
        try {
            // At the last level the index runs past the end, and the same kind of catch leaves the
            // list empty.
            for (i in 0 until AEyeLevel.values()[levelIndex + 1].count) {
                var s: EDirection
                do {
                    s = randDirection(random)
                } while (higherDirections.isNotEmpty() && s == higherDirections.last()) // 保证新的方向和前一个不等
                higherDirections.add(s)
            }
        } catch (e: Exception) {
            Timber.e("没有本行级别")
        }
        directions.add(higherDirections)
        Timber.d("当前级别和方向" + directions.toString())
    }

    fun reGenerateDirections() {
        // Clearing is needed because initDirections() appends. Without it the old three lists
        // would stay at indexes 0–2, and check() would keep grading against the old sequence.
        directions.clear()
        initDirections()
    }

    private var incorrect = 0 // 错误总数
    private var correct = 0 // 正确总数
    private var skipTimes = 0 // 跳过或答错的次数，成功后归零，达到skipMaxTimes结束
    private var continuousSuccess = 0 // 连续成功的次数 达到3次结束

    // 对当前级别逐个检测用户输入，满足条件时提前结束
    suspend fun check(): Boolean {
        // Because the counters are reset here, one checker can run several rounds; pair this with
        // reGenerateDirections() to get new answers.
        incorrect = 0
        correct = 0
        skipTimes = 0
        continuousSuccess = 0
        // Worked values: count 5 gives passThreshold 3 and failThreshold 3 (2.5 rounds up). Count 4
        // gives 3 and 2. Count 2 is special-cased to 1 and 2.
        val passThreshold = if (count == 2) 1 else (count / 2 + 1)
        val failThreshold = if (count == 2) 2 else (count.toFloat() / 2).roundToInt()

        // Each gesture uses up one index, including ones the else branch ignores, so at most count
        // gestures are read.
        for (index in 0 until count) {
            Timber.d("wait for user input...")
            // In test mode "5.0", any level past ordinal 10 fails at once, before any input is
            // read or reported.
            if (testMode == "5.0" && level.ordinal > 10) {
                return false
            }
            // suspendForUserInput is always invoked on the main dispatcher, whatever context
            // check() runs in.
            val inputResult = withContext(Dispatchers.Main) {
                suspendForUserInput()
            }
            when (inputResult) {
                is UserInputGesture.Direction -> { // End the test or evaluate the inputResult.
                    Timber.d("user input: ${inputResult.direction}")
                    val inputDirection = inputResult.direction
                    // Item index of this level's own list, which has level.count entries, no fewer than count.
                    val expectedDirection = directions[1][index]
                    if (inputDirection != expectedDirection) { // 答错加一次
                        incorrect++
                        skipTimes++ // 遗漏加1次
                        errorNotifier()
                        continuousSuccess = 0
                        singleMeasurementResult(false, level)
                        Timber.d("测试失败：${skipTimes}   ")

                        // Example with count 4 (failThreshold 2): two misses end the round as
                        // failed even if one answer was right.
                        if (incorrect >= failThreshold || skipTimes >= skipMaxTimes) {
                            return false
                        }
                    } else {
                        correct++
                        continuousSuccess++
                        skipTimes = 0 // 成功归零
                        singleMeasurementResult(true, level)
                    }
                    Timber.w("INPUT(${inputDirection}) ACTUAL(${expectedDirection}) total(${count}) threshold($passThreshold, $failThreshold) incorrect($incorrect) correct($correct)")
                    // Check and update test stats.
                    if (correct >= passThreshold || continuousSuccess >= maxConsecutiveSuccesses) {
                        // The pass check also runs after a miss, but it can only succeed on a
                        // correct answer. For example, count 5 passes at the third correct answer
                        // or at three correct in a row, and count 2 passes at the first correct
                        // one.
                        return true
                    }
                }

                is UserInputGesture.Stop -> {
                    // A stop counts exactly like a wrong direction: it raises both miss counters,
                    // breaks the streak and reports false, but it skips the pass check.
                    skipTimes++
                    incorrect++
                    continuousSuccess = 0
                    errorNotifier()
                    singleMeasurementResult(false, level)
                    if (incorrect < failThreshold && skipTimes < skipMaxTimes) {
                        continue
                    }
                    return false // 多次跳过
                }

                else -> {
                }
            }
        }
        // Reached only when some gestures were ignored or count is 0. With count 5, 2 correct, 1
        // wrong and 2 ignored give 1 < 2, a pass, while 2 wrong give 2 < 2, a fail; count 0
        // passes.
        return incorrect == 0 || incorrect < count / 2
    }

    // 随机方向生成
    private fun randDirection(random: Random): EDirection {
        // Draws uniformly over all EDirection constants; initDirections redraws whenever the
        // result matches the previous entry.
        val n = EDirection.values().size
        return EDirection.values()[random.nextInt(n)]
    }
}
