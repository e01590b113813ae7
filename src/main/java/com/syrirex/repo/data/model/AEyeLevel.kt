/*
 * Fourteen test levels with vision scores rising from 4.0 to 5.3 in steps of 0.1, each with a
 * count that rises from 3 to 8 and an inch size that shrinks as the level rises.
 */
package com.syrirex.repo.data.model

enum class AEyeLevel(val count: Int, val inchSize: Float, val vision: Float) {
    Level1(3, 0.165748f, 4.0f),
    Level2(3, 0.1318898f, 4.1f),
    Level3(3, 0.106299f, 4.2f),
    Level4(3, 0.08307087f, 4.3f),
    Level5(3, 0.06574803f, 4.4f),
    Level6(4, 0.0551181f, 4.5f),
    Level7(4, 0.04055118f, 4.6f),
    Level8(5, 0.03385827f, 4.7f),
    Level9(6, 0.02637795f, 4.8f),
    Level10(7, 0.02125984f, 4.9f),
    Level11(8, 0.01811024f, 5.0f),
    Level12(8, 0.012992126f, 5.1f),
    Level13(8, 0.00984252f, 5.2f),
    Level14(8, 0.0082677165f, 5.3f)
}
