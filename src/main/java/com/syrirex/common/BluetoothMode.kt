/*
 * Five labels for Bluetooth connection outcomes and in-progress states.
 */
package com.syrirex.common

enum class BluetoothMode {
    CONNECT_SUCCESS,
    CONNECT_ERR,
    CONNECTING,
    AUTO_CONNECT,
    SOCKET_ERR
}
