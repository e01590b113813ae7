/*
 * Three vertical positions, each mapped to a fraction: 0.25, 0.5 or 0.75.
 */
package com.syrirex.repo.data.model

enum class Position(val value: Float) {
    TOP(0.25f),
    CENTER(0.5f),
    BUTTON(0.75f);
}
