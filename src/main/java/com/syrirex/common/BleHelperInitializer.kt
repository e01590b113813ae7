/*
 * Private singleton function that builds a new BluetoothHelper on every invocation.
 */
package com.syrirex.common

private object BleHelperInitializer: () -> BluetoothHelper {
    override fun invoke() = BluetoothHelper()
}
