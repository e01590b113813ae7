package com.syrirex.common

/**
 * The voice clips of the vision test, in res/raw.
 */
object VisionAssets {
    val startRight = rawFile("start_right")
    val startLeft = rawFile("start_left")
    val gameOver = rawFile("game_over")
    val gameOverFirm = rawFile("game_over_firm")
    val gameOverPad = rawFile("game_over_pad")
    val afterLevel1 = rawFile("after_level1")
    val afterLevel2 = rawFile("after_level2")
    val afterLevel3 = rawFile("after_level3")
    val afterLevel4 = rawFile("after_level4")
    val afterLevel6 = rawFile("after_level6")
    val afterLevel8 = rawFile("after_level8")
    val afterLevel10 = rawFile("after_level10")
    val afterLevel12 = rawFile("after_level12")
    val error = rawFile("error")
    val wearGlass = rawFile("wear_glass")
}
