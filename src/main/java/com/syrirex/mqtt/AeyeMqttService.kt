/*
 * Runs an MQTT client inside an Android service. On creation it goes foreground on API 26+, sets a
 * last-will message on the publish topic, and connects once a network is available. Each
 * successful connect subscribes to myTopic. Arriving JSON whose connection_token equals this
 * device's UUID is rebroadcast inside the app as "com.syrirex.broadcast.mqtt" intents. Connect
 * failure, lost connection and no network all loop back into doClientConnection, and bound callers
 * reach publish through CustomBinder.
 */
package com.syrirex.mqtt

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder

import com.syrirex.R
import com.syrirex.common.DeviceHelper
import com.google.gson.Gson
import com.lorretec.api.api.ReqMqttMessage

import java.util.HashSet

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

import timber.log.Timber

@SuppressLint("Registered")
class AeyeMqttService : Service(){

    companion object{
        const val TAG = "MQTT日志"
    }

    // The broker is a setting, as the app's server is (the system property app.mqtt).
    private var host = System.getProperty("app.mqtt", "tcp://broker.example:1883")
    var myTopic = "/dashboard/example_device"
    var myPublish = "/pub/example-test"
    @SuppressLint("MissingPermission", "HardwareIds")
    var clientId = DeviceHelper.getUUID()

    private val CHANNEL_ID_STRING = "mqtt service"

    /**
     * Lazy matters here: mqttCallback is initialized further down, so reading it during
     * construction would see it unset. The callback is attached before any connect.
     */
    private val client:MqttAndroidClient by lazy {
        val cli = MqttAndroidClient(this@AeyeMqttService, host, clientId)
        cli.setCallback(mqttCallback)
        cli
    }

    /**
     * A non-clean session lets the broker keep this client id's subscription and queued QoS 1
     * messages across reconnects; timeout is 10 s and keep-alive 150 s. The will is added later by
     * init, before the first connect.
     */
    private val conOpt:MqttConnectOptions by lazy {
        val options = MqttConnectOptions()
        options.isCleanSession = false
        options.connectionTimeout = 10
        options.keepAliveInterval = 150
        options.userName = "android"
        options.password = "MQTT_PASSWORD_PLACEHOLDER".toCharArray()
        options
    }

    private val iMqttActionListener = object : IMqttActionListener {

        override fun onSuccess(asyncActionToken: IMqttToken) {
            Timber.d( "$TAG 连接成功  当前UUID ${DeviceHelper.getUUID()}")
            try {
                // Runs after every successful connect, and a failed subscribe is only logged, with
                // no retry.
                client.subscribe(myTopic, 1)
            } catch (e: MqttException) {
                e.printStackTrace()
                Timber.d( "$TAG 连接失败 $e")
            }
        }

        // The token is nullable because init reports setWill errors here with null. The retry is
        // immediate, but doClientConnection only acts when disconnected and online.
        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable) {
            exception.printStackTrace()
            Timber.d(  "$TAG 连接失败 $exception")
            doClientConnection()
        }
    }

    //信息数据
    private val mqttMessage = HashSet<ReqMqttMessage.Data>()
    fun getMqttMessage():HashSet<ReqMqttMessage.Data> = mqttMessage

    private val mqttCallback = object : MqttCallback {
        override fun messageArrived(topic: String, message: MqttMessage) {
            Timber.d("$TAG 收到消息\n topic $topic \n message $message")
            //转对象
            val mqttData = Gson().fromJson(message.toString(),ReqMqttMessage::class.java)
            // Messages addressed to other devices on the shared topic are dropped here.
            if (mqttData.connection_token == DeviceHelper.getUUID()){
                Thread{
                    // Serializes the per-message threads so that one thread's add cannot run while
                    // another iterates. Every pending item is broadcast and removed, so the set is
                    // empty whenever the lock is released.
                    synchronized(mqttMessage) {
                        mqttMessage.add(mqttData.data)
                        val iterator = mqttMessage.iterator()
                        while (iterator.hasNext()){
                            val mqtt = Intent("com.syrirex.broadcast.mqtt")
                            // Restricts delivery to this app's own receivers.
                            mqtt.setPackage(packageName)
                            mqtt.putExtra("mqtt",iterator.next())
                            sendBroadcast(mqtt)
                            iterator.remove()
                        }
                    }
                    Thread.sleep(300)
                }.start()
            }
        }

        override fun connectionLost(arg0: Throwable) {
            Timber.d("$TAG 失去连接")
            // Waits 3000 ms before reconnecting, so the broker isn't hit in a tight loop.
            Handler().postDelayed({
                doClientConnection()
            },3000)
        }

        // Publishes use QoS 0, so nothing is tracked on delivery.
        override fun deliveryComplete(arg0: IMqttDeliveryToken) {
        }
    }

    /**
     * Returns true when an active network is available. Otherwise it schedules doClientConnection
     * in 3 s and returns false, so the caller skips connecting now and polls every 3 s while
     * offline.
     */
    private fun isConnectIsNormal():Boolean {
        var isNetConnect = false
        val connectivityManager = this.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.let {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isAvailable) {
                val name = networkInfo.typeName
                isNetConnect = true
                Timber.d("$TAG 当前网络名称$name")
            } else {
                Timber.e("$TAG 当前无网络")
                Handler().postDelayed({
                    doClientConnection()
                },3000)
            }
        }
        return isNetConnect
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Recreating an existing channel changes nothing, so this is repeated on each create.
            // Notification id 1 keeps the service in the foreground.
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID_STRING,getString(R.string.app_name),NotificationManager.IMPORTANCE_HIGH))
            val notification = Notification.Builder(applicationContext,CHANNEL_ID_STRING).build()
            startForeground(1,notification)
        }
        init()
    }

    private fun init(){
        var doConnect = true
        val message = "{\"terminal_uid\":\"$clientId\"}"
        myPublish.apply {
            //创建遗愿消息
            if ((message.isNotEmpty() || this.isNotEmpty())){
                try {
                    //发送遗愿消息
                    conOpt.setWill(this, message.toByteArray(), 0, false)
                } catch (e:Exception) {
                    Timber.e("$TAG 初始化异常 $e")
                    iMqttActionListener.onFailure(null, e)
                    // onFailure above already calls doClientConnection, so clearing the flag
                    // prevents a second direct call.
                    doConnect = false
                }
            }
        }
        if (doConnect) {
            doClientConnection()
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        return CustomBinder()
    }

    override fun onDestroy() {
        try {
            client.disconnect()
            client.unregisterResources()
            client.close()
        } catch (e:MqttException) {
            Timber.e("$TAG 结束客户端异常 $e")
        }
        super.onDestroy()
    }

    //适配mqtt连接
    fun doClientConnection() {
        // `and` does not short-circuit, so the network check, and its delayed retry when offline,
        // runs even while connected.
        if (!client.isConnected and isConnectIsNormal()){
            try {
                Timber.e("$TAG 正在重连 ...")
                // The catch only covers starting the thread; the outcome of connect reaches
                // iMqttActionListener.
                Thread{
                    client.connect(conOpt, null, iMqttActionListener)
                }.start()
            }catch (e:Exception) {
                Timber.e("$TAG 连接异常 $e")
            }

        }
    }

    //publish信息
    fun publish(msg:String){
        try {
            // Sent at QoS 0, not retained; errors such as not being connected are only logged.
            client.publish(myPublish, msg.toByteArray(), 0, false )
        } catch (e: MqttException) {
            Timber.e("$TAG 发送消息异常 $e")
        }
    }

    //自定义binder类
    inner class CustomBinder:Binder() {
        /**
         * Hands the running instance to in-process callers so they can call publish or
         * getMqttMessage.
         */
        fun getService():AeyeMqttService = this@AeyeMqttService
    }
}
