/*
 * Models one user input as a tap, a stop or a directional gesture, each with an uppercase label.
 */
package com.syrirex.repo.data

sealed class UserInputGesture {
    object Tap : UserInputGesture() {
        override fun toString(): String {
            return "TAP"
        }
    }

    object Stop : UserInputGesture() {
        override fun toString(): String {
            return "STOP"
        }

    }

    class Direction(val direction: EDirection):UserInputGesture(){
        override fun toString(): String {
            // Prints the constant's name, such as LEFT.
            return direction.name
        }
    }
}
