/*
 * Maps four directions to angles in degrees, with UP at -90.
 */
package com.syrirex.repo.data

enum class EDirection(val degree: Float) {
    LEFT(180F), RIGHT(0F), DOWN(90F), UP(270F - 360F)
}
