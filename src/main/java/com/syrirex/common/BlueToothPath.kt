/*
 * Four directions, each carrying its own name as a path string.
 */
package com.syrirex.common

enum class BlueToothPath(val path: String) {
    UP("UP"),
    RIGHT("RIGHT"),
    DOWN("DOWN"),
    LEFT("LEFT")
}
