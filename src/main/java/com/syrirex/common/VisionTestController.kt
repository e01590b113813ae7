/*
 * Runs an adaptive eye-chart test for one eye at a time, stepping through AEyeLevel values and
 * recording the best level each eye reaches in rightEyeLevel or leftEyeLevel. The UI plugs in
 * suspend callbacks that show each level, wait for a start trigger, read the user's gesture, play
 * an animation and receive each single result. Tests run on a private three-thread scope, and
 * every UI callback is switched onto Dispatchers.Main. Each loop step calls checkLevel, which
 * builds a LevelChecker for one level and reports whether the user passed it. finish cancels the
 * shared job, which stops any running test.
 */
package com.syrirex.common

import android.content.Context
import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.UserInputGesture
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.repo.data.model.AEyePadLevel
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * @param context for voice playing
 */
class VisionTestController(private val context: Context) {
    private val bgJob: CompletableJob = Job()
    private val player: VoicePlayer = VoicePlayer(context)
    /**
     * All launched tests are children of bgJob, so cancelling it in finish ends them together.
     */
    private val bgScope = CoroutineScope(Executors.newFixedThreadPool(3).asCoroutineDispatcher() + bgJob)
    var uiWaitUserTrigger: (suspend () -> Unit)? = null
    /**
     * Must be assigned before a test reaches checkLevel; otherwise the access throws inside the
     * test's try block and the run ends with an error log.
     */
    lateinit var uiWaitUserInput: suspend () -> UserInputGesture
    var uiShowLevel: ((AEyeLevel, List<List<EDirection>>) -> Unit)? = null
    var uiPlayAnimation: (suspend (AEyeLevel) -> Boolean)? = null
    var singleMeasurementResult: (suspend (Boolean, AEyeLevel) -> Unit)? = null
    var testMode: String? = null

    /**
     * Level9 is both the starting value and the marker the test loop compares against, so it is
     * not reset between runs.
     */
    var rightEyeLevel: AEyeLevel = AEyeLevel.Level9
    var leftEyeLevel: AEyeLevel = AEyeLevel.Level9

    fun stopVoice() = player.stop()

    /**
     * Steps to the previous enum constant by ordinal; at ordinal 0 the index is -1 and the array
     * access throws.
     */
    internal fun getNextLevel(level: AEyeLevel): AEyeLevel {
        val levelValue = level.ordinal
        return AEyeLevel.values()[levelValue - 1]
    }

    /**
     * Steps to the following enum constant; on the last constant the index runs past the array and
     * throws.
     */
    internal fun getPreLevel(level: AEyeLevel): AEyeLevel {
        val levelValue = level.ordinal
        return AEyeLevel.values()[levelValue + 1]
    }

    /**
     * Returns false without showing anything when uiShowLevel is unset; otherwise
     * singleMeasurementResult must also be set, or the !! throws.
     */
    private suspend fun checkLevel(scope: CoroutineScope, level: AEyeLevel): Boolean {
        if (uiShowLevel == null) return false
        // On a tablet the item count comes from the AEyePadLevel constant with the same ordinal as
        // level.
        val levelChecker = LevelChecker(testMode, singleMeasurementResult!!, level, uiWaitUserInput, ::playErrorVoice,
            if (isTablet()) AEyePadLevel.values()[level.ordinal].count else level.count)
        val directions = levelChecker.directions[1]

        Timber.i("check $level: ${levelChecker.directions}")

        withContext(Dispatchers.Main) {
            uiShowLevel!!(level, levelChecker.directions)
        }
        val isSuccess = levelChecker.check()
        // Tablets return the plain result and skip both the success voice and the animation.
        if (isTablet()) return isSuccess
        if (!isSuccess) return isSuccess

        // The success voice is launched in the test's own scope, so it plays alongside the
        // animation and is cancelled with the test.
        scope.launch { playSuccessVoice(level) }
        val isPlayTheAnimation = withContext(Dispatchers.Main) {
            uiPlayAnimation?.invoke(level) ?: false
        }
        // Holds the loop for one second after an animation that reports true, before the next
        // level is shown.
        if (isPlayTheAnimation) delay(1000)
        return isSuccess
    }

    /**
     * test only right eye.
     */
    fun testRightEye(profileId: Long): Job {
        return bgScope.launch {
            if (!isTablet()) launch { player.play(VisionAssets.startRight) }
            // Waits for the UI trigger unless profileId is -1, but a tablet always waits.
            if (profileId != -1L || isTablet()) {
                uiWaitUserTrigger?.let { uiWaitUserTrigger ->
                    withContext(Dispatchers.Main) {
                        uiWaitUserTrigger()
                    }
                }
            }
            try {
                var level = AEyeLevel.Level9

                var upLine = false

                while (true) {
                    val betterThanTheLastLevel = checkLevel(this, level)

                    // Only while the field still equals Level9 can a failure switch the search
                    // into the getNextLevel direction; after one run has moved the field, later
                    // runs keep stepping with getPreLevel.
                    if (rightEyeLevel == AEyeLevel.Level9 && !betterThanTheLastLevel) upLine = true
                    if (upLine && !betterThanTheLastLevel) {
                        level = getNextLevel(level)
                    } else if (!upLine && betterThanTheLastLevel) level = getPreLevel(level)

                    // On a failure the stored level is the constant just before the current one,
                    // falling back to the current level when that index is out of range.
                    if (!betterThanTheLastLevel) rightEyeLevel = try {
                        AEyeLevel.values()[level.ordinal - 1]
                    } catch (e: Exception) {
                        level
                    } else {
                        rightEyeLevel = level
                    }

                    // Example: pass Level9, so level moves one ordinal up and is stored; fail
                    // there, so the stored level drops back to Level9's constant and the loop
                    // stops.
                    if ((upLine && betterThanTheLastLevel) || (!upLine && !betterThanTheLastLevel)) {
                        break
                    }
                }
            } catch (t: Throwable) {
                // Also catches the CancellationException raised when finish cancels the job, and
                // out-of-range steps, so either ends the test with this log.
                Timber.e("right eye test failure: ${t.message}")
            }
        }
    }

    /**
     * test only left eye.
     * @param profileId unused.
     */
    fun testLeftEye(profileId: Long): Job {
        return bgScope.launch {
            if (!isTablet()) launch { player.play(VisionAssets.startLeft) }
            // Unlike the right-eye test, the trigger wait here depends only on the isTablet()
            // check.
            if (isTablet()) {
                uiWaitUserTrigger?.let {
                    uiWaitUserTrigger ->
                    withContext(Dispatchers.Main) {
                        uiWaitUserTrigger()
                    }
                }
            }
            try {
                var level = AEyeLevel.Level9

                var upLine = false

                while (true) {
                    val betterThanTheLastLevel = checkLevel(this, level)

                    if (leftEyeLevel == AEyeLevel.Level9 && !betterThanTheLastLevel) upLine = true
                    if (upLine && !betterThanTheLastLevel) {
                        level = getNextLevel(level)
                    } else if (!upLine && betterThanTheLastLevel) level = getPreLevel(level)

                    if (!betterThanTheLastLevel) leftEyeLevel = try {
                        AEyeLevel.values()[level.ordinal - 1]
                    } catch (e: Exception) {
                        level
                    } else {
                        leftEyeLevel = level
                    }

                    if ((upLine && betterThanTheLastLevel) || (!upLine && !betterThanTheLastLevel)) {
                        break
                    }
                }
            } catch (t: Throwable) {
                Timber.e("left eye test failure: ${t.message}")
            }
        }
    }

    fun gameOver() = player.play(VisionAssets.gameOver)
    fun gameOverFirm() = player.play(VisionAssets.gameOverFirm)
    fun gameOverPad() = player.play(VisionAssets.gameOverPad)

    /**
     * Levels without a branch, such as Level5, pass silently.
     */
    internal fun playSuccessVoice(level: AEyeLevel) {
        when (level) {
            AEyeLevel.Level1 -> player.play(VisionAssets.afterLevel1)
            AEyeLevel.Level2 -> player.play(VisionAssets.afterLevel2)
            AEyeLevel.Level3 -> player.play(VisionAssets.afterLevel3)
            AEyeLevel.Level4 -> player.play(VisionAssets.afterLevel4)
            AEyeLevel.Level6 -> player.play(VisionAssets.afterLevel6)
            AEyeLevel.Level8 -> player.play(VisionAssets.afterLevel8)
            AEyeLevel.Level10 -> player.play(VisionAssets.afterLevel10)
            AEyeLevel.Level12 -> player.play(VisionAssets.afterLevel12)
            else -> {}
        }
    }

    private fun playErrorVoice() = player.play(VisionAssets.error)

    /**
     * Cancels running tests, but the thread pool behind bgScope is left as it is.
     */
    fun finish() {
        bgJob.cancel()
    }
}
