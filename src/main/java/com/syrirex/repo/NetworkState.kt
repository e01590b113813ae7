/*
 * Closed set of load outcomes: loading, success, or an error carrying a message.
 */
package com.syrirex.repo

sealed class NetworkState {
    object Loading : NetworkState()
    data class Error(val message: String) : NetworkState()
    object Success : NetworkState()
}
