/*
 * Holds the bound AeyeMqttService once the binder is cast to CustomBinder.
 */
package com.syrirex.mqtt

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import timber.log.Timber

class MyServiceConnection : ServiceConnection {
    /**
     * Reading this before onServiceConnected, or after a failed cast, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mqttService:AeyeMqttService

    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
        try {
            val binder = iBinder as AeyeMqttService.CustomBinder
            mqttService = binder.getService()
        } catch (e:ClassCastException) {
            Timber.e("类型转换")
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName) {}
}
