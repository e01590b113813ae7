/*
 * Fourteen levels with the same vision scores as AEyeLevel, 4.0 to 5.3. Each has a larger inch
 * size that shrinks as the level rises, a count that rises from 2 to 8, and a decimalVision that
 * rises from 0.1 to 2.0.
 */
package com.syrirex.repo.data.model

enum class AEyePadLevel(val count: Int, val inchSize: Float, val vision: Float, val decimalVision: Float) {
    Level1(2, 2.862992f, 4.0f, 0.1f),
    Level2(2, 2.2740157f, 4.1f, 0.12f),
    Level3(2, 1.8062992f, 4.2f, 0.15f),
    Level4(3, 1.4350394f, 4.3f, 0.2f),
    Level5(3, 1.1397637f, 4.4f, 0.25f),
    Level6(4, 0.90551186f, 4.5f, 0.3f),
    Level7(4, 0.7192913f, 4.6f, 0.4f),
    Level8(5, 0.57125986f, 4.7f, 0.5f),
    Level9(6, 0.45393702f, 4.8f, 0.6f),
    Level10(7, 0.36062995f, 4.9f, 0.8f),
    Level11(8, 0.28622046f, 5.0f, 1.0f),
    Level12(8, 0.22755906f, 5.1f, 1.2f),
    Level13(8, 0.18070865f, 5.2f, 1.5f),
    Level14(8, 0.14330707f, 5.3f, 2.0f)
}
