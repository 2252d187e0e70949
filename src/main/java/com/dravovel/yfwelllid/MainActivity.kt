/*
 * Shows live readings from well-lid monitoring devices that arrive as JSON over MQTT, and lets the
 * user pick which device to watch. onCreate looks up every view, builds the spinner adapter and a
 * looping alarm sound, then calls connect. connect builds the client and hands each incoming
 * message to receiveCallback, and it subscribes once the connection succeeds. receiveCallback adds
 * unseen device ids to the spinner list, and only for the selected id it fills in location, sensor
 * values, label colours and the alarm. The companion holds the shared client and topic state,
 * while the activity holds the selected id, the converted coordinates and the last alarm state.
 * The address and map buttons read those coordinates.
 */
package com.dravovel.yfwelllid

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient

import kotlin.jvm.internal.Ref
import kotlin.random.Random

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONException
import org.json.JSONObject

/**
 * All MQTT logic sits in the companion object, so the only per-instance state is the fields below,
 * which receiveCallback reads and writes through its activity parameter.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Index 0 is a prompt entry and receiveCallback appends device ids after it, so a device id
     * never takes position 0. This list is the data source of every adapter built here, so
     * rebuilding an adapter never loses ids.
     */
    private var wellLidId  = mutableListOf("请选择井盖ID")
    private var arrayAdapter: ArrayAdapter<*>? = null
    /**
     * Set by the spinner listener and compared against every message id; it stays empty until the
     * first selection, and choosing position 0 stores the prompt text.
     */
    var wellLidChooseId: String = ""
    /**
     * Coordinates converted by receiveCallback for the selected device; 0.0 means no valid fix,
     * and the buttons refuse to act while a value is at or below their thresholds.
     */
    var longitudeBd09 = 0.0
    var latitudeBd09 = 0.0
    /**
     * Holds 0 or 1; the layout and sound change only when a new flag differs from this value, so a
     * stream of alarm messages does not restart playback each time.
     */
    private var lastWarningFlag = 0 // 报警标志缓存，减少渲染
    /**
     * Assigned in onCreate before connect runs, so receiveCallback can clear it as soon as
     * messages start arriving.
     */
    lateinit var addressTextView:TextView

    /**
     * Holds the single MQTT client and the topic and id state that the static callbacks share
     * across reconnects.
     */
    companion object {
        const val TAG = "AndroidMqttClient"
        lateinit var mqttClient: MqttAndroidClient
        /**
         * Stays "no_select" until a message from the selected device arrives, then becomes
         * "<id>/cmd". receiveCallback uses it to tell whether the selected device has already
         * shown data.
         */
        var cmdTopic = "no_select"
        /**
         * Overwritten by every message, whichever device sent it.
         */
        var id = ""

        /**
         * Masks the night bits out of uiMode; only UI_MODE_NIGHT_YES counts as dark, so
         * NIGHT_UNDEFINED is treated as light.
         */
        private fun isDarkMode(activity: AppCompatActivity): Boolean {
            val uiMode = activity.resources.configuration.uiMode
            return (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        // flag:  True  使用黑色字体
        private fun setStatusBarTextColor(activity: AppCompatActivity, flag:Boolean){
            // Replaces the whole systemUiVisibility value, so the LAYOUT_STABLE flag set in
            // onCreate is dropped; both branches keep LAYOUT_FULLSCREEN, and only the light branch
            // adds dark status-bar icons.
            activity.window.decorView.systemUiVisibility = if(flag) {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }

        /**
         * Throws on malformed input (missing keys, wrong element types, short arrays); connect's
         * callback catches those and logs them. Views already updated before the throw keep their
         * new values. Ref parameters let this method replace the adapter and stream id that
         * connect and onCreate also hold.
         */
        internal fun receiveCallback(displayText: TextView, activity: MainActivity, arrayAdapter: Ref.ObjectRef<ArrayAdapter<*>>, spinner:Spinner,
                                     longitudeTextView: TextView, latitudeTextView: TextView, distenceTextView: TextView,
                                     accsTextViewValue: TextView, accxTextViewValue:TextView, accyTextViewValue: TextView, acczTextViewValue: TextView,
                                     gyrsTextViewValue: TextView, gyrxTextViewValue:TextView, gyryTextViewValue: TextView, gyrzTextViewValue: TextView,
                                     tempTextViewValue:TextView,
                                     ch4TextViewValue:TextView,
                                     co2TextViewValue:TextView,
                                     tvocTextViewValue:TextView,
                                     pressureTextViewValue:TextView,
                                     waterDistenceTextViewValue:TextView,
                                     warningLayout: LinearLayout,
                                     streamId: Ref.IntRef,
                                     beep: Ref.ObjectRef<SoundPool>,
                                     soundId: Int,
                                     tempTextView: TextView,
                                     ch4TextView: TextView,
                                     co2TextView: TextView,
                                     tvocTextView: TextView,
                                     pressureTextView: TextView,
                                     waterDistenceTextView: TextView,
                                     accTextView: TextView,
                                     gyrTextView: TextView,
                                     context: Context,
                                     topic: String?, message: MqttMessage?) {
            // The raw payload is shown before parsing, so even a message that fails to parse
            // appears here.
            displayText?.text = message.toString()
            //更新数据，调整UI
            val messageJson = JSONObject(message.toString())
            var warningFlag = 0 // 报警标志
            var warningArray = intArrayOf()
            // getString throws when "id" is missing; the companion id is set before any other
            // check.
            id = messageJson.getString("id")
            //刷新井盖ID列表
            if (!activity.wellLidId.contains(id)){
                activity.wellLidId.add(id)
                Log.d(TAG, activity.wellLidId[activity.wellLidId.lastIndex])
                // The new adapter wraps the same list, so it holds every id collected so far,
                // including the one just added.
                arrayAdapter.element = ArrayAdapter(
                        activity.applicationContext,// 上下文
                        android.R.layout.simple_spinner_item, // 当前项的布局样式
                        activity.wellLidId // 数据源
                )
                // The drop-down layout must be set on each new adapter, or the open list falls
                // back to the plain item layout.
                arrayAdapter.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner.adapter = arrayAdapter.element
                // Setting a new adapter resets the selection, so it is restored here. indexOf
                // returns -1 when the chosen id is not in the list (for example before any
                // choice), and maxOf clamps that to 0, the prompt.
                spinner.setSelection(maxOf(0, activity.wellLidId.indexOf(activity.wellLidChooseId)))
            }
            // Only the selected device drives the detail views; other devices just feed the id
            // list above.
            if (activity.wellLidChooseId == id){
                // Recording "<id>/cmd" here stops the else-branch below from clearing the screen
                // while this device is selected.
                cmdTopic = "$id/cmd"
                Log.d(TAG, "cmdTopic："+ cmdTopic)
                val data = messageJson.getJSONObject("data")
                val locArray = data.getJSONArray("loc")
                // Both loc entries must be JSON strings; a numeric entry throws
                // ClassCastException, and text that is not a number throws NumberFormatException.
                val longitude = (locArray[0] as String).toDouble()   //经度
                val latitude = (locArray[1] as String).toDouble()   //纬度
                // Both values must exceed 0.1, so zero and negative readings (southern or western
                // positions too) count as no fix.
                if (latitude > 0.1 && longitude > 0.1){
                    //定位数据合法（大于0.1为合法）
                    //转百度坐标系
                    val coordinateTransform = CoordinateTransform()
                    // The two CoordinateTransform steps yield an array that the lines below read
                    // as [0] longitude and [1] latitude.
                    val decimalDegrees = coordinateTransform.ddmmtoddd(longitude,latitude)
                    val bd09 = coordinateTransform.wgs84ToBd09( decimalDegrees[0],decimalDegrees[1])
                    Log.d(TAG, "转百度坐标系：$bd09")
                    activity.longitudeBd09 = bd09[0]
                    activity.latitudeBd09 = bd09[1]
                    // Six decimals: a longitude of 116.4 is shown as "经度:116.400000 E".
                    longitudeTextView.text =  String.format("经度:%.6f E", activity.longitudeBd09)
                    latitudeTextView.text =  String.format("纬度:%.6f N", activity.latitudeBd09)
                }else{
                    //定位失败，清除数据
                    activity.longitudeBd09 = 0.0
                    activity.latitudeBd09 = 0.0
                    longitudeTextView.text =  String.format("经度:未获取到经度")
                    latitudeTextView.text =  String.format("纬度:未获取到经度")
                }
                // getInt throws when "distance" is missing or cannot be read as a number; %d needs
                // the int it returns.
                distenceTextView.text =  String.format("距离:%d米", data.getInt("distance"))
                val accArray = data.getJSONArray("acc")
                val gyrArray = data.getJSONArray("gyr")
                Log.d(TAG, accArray.toString())
                Log.d(TAG, gyrArray.toString())
                // Only the first acc entry is cast: a JSON integer such as 1 is parsed as Integer
                // and throws ClassCastException. The other entries use toString, so any type works
                // for them.
                accsTextViewValue?.text = (accArray[0] as Double).toString()
                accxTextViewValue?.text = accArray[1].toString()
                accyTextViewValue?.text = accArray[2].toString()
                acczTextViewValue?.text = accArray[3].toString()
                gyrsTextViewValue?.text = gyrArray[0].toString()
                gyrxTextViewValue?.text = gyrArray[1].toString()
                gyryTextViewValue?.text = gyrArray[2].toString()
                gyrzTextViewValue?.text = gyrArray[3].toString()
                // getDouble also accepts numeric strings, and Double.toString always prints a
                // decimal, so 25 becomes "25.0°C".
                tempTextViewValue.text = data.getDouble("temp").toString() +"°C"
                ch4TextViewValue.text = data.getDouble("ch4").toString() +"ppm"
                co2TextViewValue.text = data.getDouble("co2").toString() +"ppm"
                tvocTextViewValue.text = data.getDouble("tvoc").toString() +"ppm"
                // Two decimals: a bmp value of 101.3 is shown as "101.30kPa".
                pressureTextViewValue.text = String.format("%.2fkPa", data.getDouble("bmp"))
                waterDistenceTextViewValue.text = String.format("%.2fm", data.getDouble("wd"))
                // Every entry must be an Int, or the cast throws. Any nonzero entry, negative
                // included, sets warningFlag; for example [0,1,0,0,0,0,0,0,0] gives 1.
                val warningArr = data.getJSONArray("warning")
                val len = warningArr.length()
                for (i in 0 until len) {
                    // Appending copies the array each time, but index i stays aligned with
                    // warningArr[i], which the check below relies on.
                    warningArray += warningArr[i]as Int
                    if (warningArray[i] != 0){
                        warningFlag = 1
                    }
                }
                //状态改变时刷新UI，修改声音
                if (warningFlag != activity.lastWarningFlag){
                    activity.lastWarningFlag = warningFlag
                    // A flag of 1 shows the warning layout and starts the sound; a flag of 0 hides
                    // it and pauses the sound.
                    if (warningFlag > 0) {
                        //报警
                        warningLayout.visibility = View.VISIBLE
                        /**
                         *第一个是播放音乐的id .
                         * 第二个是左声道音量， 范围0~1
                         * 第三个是右声道音量，范围同上
                         * 第四个是优先级，0最低
                         * 第五个是是否循环播放 0为不循环 -1无限循环
                         * 第六个是播放的速度 范围从0.5到2.0 ， 0.5为一半的速率，1为正常速率 2为两倍速率
                         */
                        println("play")
                        // A loop value of -1 repeats the sound until paused. Each play starts a
                        // new stream, so its id is stored for the later pause calls.
                        streamId.element = beep.element.play(soundId, 1f, 1f, 0, -1, 1f)
                    }else{
                        // INVISIBLE hides the layout but keeps its space, so the views below it do
                        // not move.
                        warningLayout.visibility = View.INVISIBLE
                        println("pause")
                        // Pauses the stream id stored by the last play, or by the start-up play in
                        // onCreate if no alarm has run yet.
                        beep.element.pause(streamId.element)
                    }
                }
                //刷新报警信息
                if (warningArray[0] > 0){
                    tempTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }else{
                    tempTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                if (warningArray[1] > 0){
                    ch4TextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }else{
                    ch4TextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                if (warningArray[2] > 0){
                    co2TextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }else{
                    co2TextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                if (warningArray[3] > 0){
                    tvocTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }else{
                    tvocTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                if (warningArray[4] > 0){
                    pressureTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }else{
                    pressureTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                if (warningArray[5] > 0){
                    waterDistenceTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }else{
                    waterDistenceTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                if (warningArray[6] > 0){
                    accTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }else{
                    accTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                if (warningArray[7] > 0){
                    gyrTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }else{
                    gyrTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                if (warningArray[8] > 0){
                    distenceTextView.setTextColor(ContextCompat.getColor(context, R.color.red))
                }else{
                    distenceTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
            }else if (cmdTopic != "${activity.wellLidChooseId}/cmd"){
                //显示的不是所选井盖的数据时，清空UI数据
                longitudeTextView.text =  String.format("经度:未获取到经度")
                latitudeTextView.text =  String.format("纬度:未获取到经度")
                // addressTextView belongs to the activity, so it is reached through the activity
                // parameter rather than passed in like the other views.
                activity.addressTextView.text =  ""
                accxTextViewValue.text =  "---"
                accyTextViewValue.text =  "---"
                acczTextViewValue.text =  "---"
                accsTextViewValue.text =  "---"
                gyrxTextViewValue.text =  "---"
                gyryTextViewValue.text =  "---"
                gyrzTextViewValue.text =  "---"
                gyrsTextViewValue.text =  "---"
                tempTextViewValue.text = "---"
                ch4TextViewValue.text = "---"
                co2TextViewValue.text = "---"
                tvocTextViewValue.text = "---"
                pressureTextViewValue.text = "---"
                waterDistenceTextViewValue.text = "---"
                // Silences any running alarm, because the displayed device is no longer the one
                // that raised it.
                beep.element.pause(streamId.element)
                tempTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                ch4TextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                co2TextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                tvocTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                pressureTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                waterDistenceTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                accTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                gyrTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                distenceTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                // Resetting the cache means the selected device's first nonzero warning counts as
                // a change and starts the sound again.
                activity.lastWarningFlag = 0
                warningLayout.visibility = View.INVISIBLE
            }
        }

        // MQTT订阅
        private fun subscribe(topic: String, qos: Int = 1) {
            // Subscription is asynchronous; the outcome is only logged, and a synchronous
            // MqttException is printed and swallowed.
            try {
                mqttClient.subscribe(topic, qos, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Log.d(TAG, "Subscribed to $topic")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Log.d(TAG, "Failed to subscribe $topic")
                    }
                })
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }

        // MQTT断开连接
        private fun disconnect() {
            try {
                // Asynchronous like subscribe; success or failure is only logged.
                mqttClient.disconnect(null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Log.d(TAG, "Disconnected")
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Log.d(TAG, "Failed to disconnect")
                    }
                })
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }

        // 生成随机字符串
        private fun generateRandomString(length: Int): String {
            // The alphabet has 62 characters, and nextInt's upper bound is exclusive, so every
            // index falls in 0..61.
            val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            return (1..length)
                .map { Random.nextInt(0, chars.size) }
                .map { chars[it] }
                .joinToString("")
        }

        // MQTT连接
        internal fun connect(displayText: TextView, activity: MainActivity, arrayAdapter: Ref.ObjectRef<ArrayAdapter<*>>,spinner: Spinner,
                             longitudeTextView: TextView, latitudeTextView: TextView, distenceTextView: TextView,
                             accsTextViewValue: TextView, accxTextViewValue:TextView, accyTextViewValue: TextView, acczTextViewValue: TextView,
                             gyrsTextViewValue: TextView, gyrxTextViewValue:TextView, gyryTextViewValue: TextView, gyrzTextViewValue: TextView,
                             tempTextViewValue:TextView,
                             ch4TextViewValue:TextView,
                             co2TextViewValue:TextView,
                             tvocTextViewValue:TextView,
                             pressureTextViewValue:TextView,
                             waterDistenceTextViewValue:TextView,
                             warningLayout: LinearLayout,
                             streamId: Ref.IntRef,
                             beep: Ref.ObjectRef<SoundPool>,
                             soundId: Int,
                             tempTextView: TextView,
                             ch4TextView: TextView,
                             co2TextView: TextView,
                             tvocTextView: TextView,
                             pressureTextView: TextView,
                             waterDistenceTextView: TextView,
                             accTextView: TextView,
                             gyrTextView: TextView,
                             context: Context) {

            // The broker URI can be overridden through a system property; otherwise the built-in
            // default is used.
            val serverUri = System.getProperty("welllid.mqttUri", "tcp://203.0.113.10:1883")
            // A fresh random suffix on every call gives each reconnect its own client id.
            val clientId = "kotlin-client-" + generateRandomString(16)
            Log.d(TAG, clientId)
            // isInitialized guards the first call. On later calls (reconnects) the old client is
            // closed before its reference is replaced.
            if (this::mqttClient.isInitialized) mqttClient.close()
            // AUTO_ACK lets the library acknowledge each message itself, so messageArrived needs
            // no explicit ack.
            mqttClient = MqttAndroidClient(context, serverUri, clientId, Ack.AUTO_ACK)

            // 设置 MQTT 监听并且接受消息
            mqttClient.setCallback(object : MqttCallback {
                // Only the four input-format exception types are caught and logged here; any other
                // exception is rethrown.
                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    Log.d(TAG, "Receive message: $message from topic: $topic")
                    try {
                    receiveCallback(displayText, activity, arrayAdapter,spinner, longitudeTextView, latitudeTextView, distenceTextView,
                            accsTextViewValue,accxTextViewValue,accyTextViewValue,acczTextViewValue,
                            gyrsTextViewValue,gyrxTextViewValue,gyryTextViewValue,gyrzTextViewValue,
                            tempTextViewValue,
                            ch4TextViewValue,
                            co2TextViewValue,
                            tvocTextViewValue,
                            pressureTextViewValue,
                            waterDistenceTextViewValue,
                            warningLayout,
                            streamId,
                            beep,
                            soundId,
                            tempTextView,
                            ch4TextView,
                            co2TextView,
                            tvocTextView,
                            pressureTextView,
                            waterDistenceTextView,
                            accTextView,
                            gyrTextView,
                            context,
                            topic, message)
                    } catch (e: Exception) {
                        when (e) {
                            is JSONException,
                            is ClassCastException,
                            is NumberFormatException,
                            is IndexOutOfBoundsException -> Log.d(TAG, "Invalid message from topic: $topic", e)
                            else -> throw e
                        }
                    }
                }

                // Reconnecting builds a whole new client through connect, reusing the same views
                // and passing the application context instead of the activity.
                override fun connectionLost(cause: Throwable?) {
                    Log.d(TAG, "Connection lost $cause")
                    connect(displayText, activity, arrayAdapter,spinner, longitudeTextView, latitudeTextView, distenceTextView,
                            accsTextViewValue,accxTextViewValue,accyTextViewValue,acczTextViewValue,
                            gyrsTextViewValue,gyrxTextViewValue,gyryTextViewValue,gyrzTextViewValue,
                            tempTextViewValue,
                            ch4TextViewValue,
                            co2TextViewValue,
                            tvocTextViewValue,
                            pressureTextViewValue,
                            waterDistenceTextViewValue,
                            warningLayout,
                            streamId,
                            beep,
                            soundId,
                            tempTextView,
                            ch4TextView,
                            co2TextView,
                            tvocTextView,
                            pressureTextView,
                            waterDistenceTextView,
                            accTextView,
                            gyrTextView,
                            activity.applicationContext)
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                }
            })

            // 设置 MQTT 用户名和密码
            val options = MqttConnectOptions()
            // The same options object, with its username and password, is reused by the retry in
            // onFailure.
            options.userName = "emqx"
            options.password = "public".toCharArray()

            // 使用 MQTT 用户名和密码连接服务器
            try {
                // Connecting is asynchronous. Every success, including after a rebuild from
                // connectionLost, subscribes again to the topic named by R.string.iotTopic,
                // because a new client with a new id starts with no subscriptions.
                mqttClient.connect(options, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Log.d(TAG, "Connection success")
                        //连接成功
                        val topic = activity.resources.getString(R.string.iotTopic)
                        subscribe(topic)
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        // The retry passes this same listener, so failures keep retrying every
                        // 5000 ms on the main looper until a connect succeeds or the activity is
                        // destroyed.
                        Log.d(TAG, "Connection failure")
                        //连接失败，5秒后重试
                        Handler(Looper.getMainLooper()).postDelayed({ if (!activity.isDestroyed) mqttClient.connect(options, null, this) }, 5000)
                    }
                })
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }

        // MQTT取消订阅
        private fun unsubscribe(topic: String) {
            // Asynchronous; success or failure is only logged, and an MqttException is printed.
            try {
                mqttClient.unsubscribe(topic, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Log.d(TAG, "Unsubscribed to $topic")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Log.d(TAG, "Failed to unsubscribe $topic")
                    }
                })
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * onCreate always runs connect, so mqttClient is initialized by the time disconnect uses it
     * here.
     */
    override fun onDestroy() {
        super.onDestroy()
        disconnect()
    }

    /**
     * Views must be found, and addressTextView assigned, before connect runs, because the
     * callbacks capture these exact view objects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 全局窗口
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Lets content draw under the status bar, which is made transparent just below.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // Light mode gets dark status-bar icons so they stay readable over a light background.
        if (!isDarkMode(this)) {
            // 当前是浅色模式
            setStatusBarTextColor(this,true)
        } else {
            // 当前是深色模式
            setStatusBarTextColor(this,false)
        }

        // 初始化参数
        val spinner: Spinner = findViewById(R.id.spinnerId)
        val displayText: TextView = findViewById<TextView>(R.id.displayText)
        val warningLayout: LinearLayout = findViewById<LinearLayout>(R.id.warningLayout)
        val tempTextView: TextView = findViewById<TextView>(R.id.tempTextView)
        val tempTextViewValue: TextView = findViewById<TextView>(R.id.tempTextViewValue)
        val ch4TextView: TextView = findViewById<TextView>(R.id.ch4TextView)
        val ch4TextViewValue: TextView = findViewById<TextView>(R.id.ch4TextViewValue)
        val co2TextView: TextView = findViewById<TextView>(R.id.co2TextView)
        val co2TextViewValue: TextView = findViewById<TextView>(R.id.co2TextViewValue)
        val tvocTextView: TextView = findViewById<TextView>(R.id.tvocTextView)
        val tvocTextViewValue: TextView = findViewById<TextView>(R.id.tvocTextViewValue)
        val pressureTextView: TextView = findViewById<TextView>(R.id.pressureTextView)
        val pressureTextViewValue: TextView = findViewById<TextView>(R.id.pressureTextViewValue)
        val waterDistenceTextView: TextView = findViewById<TextView>(R.id.waterDistenceTextView)
        val waterDistenceTextViewValue: TextView = findViewById<TextView>(R.id.waterDistenceTextViewValue)
        val accTextView: TextView = findViewById<TextView>(R.id.accTextView)
        val accxTextViewValue: TextView = findViewById<TextView>(R.id.accxTextViewValue)
        val accyTextViewValue: TextView = findViewById<TextView>(R.id.accyTextViewValue)
        val acczTextViewValue: TextView = findViewById<TextView>(R.id.acczTextViewValue)
        val accsTextViewValue: TextView = findViewById<TextView>(R.id.accsTextViewValue)
        val gyrTextView: TextView = findViewById<TextView>(R.id.gyrTextView)
        val gyrxTextViewValue: TextView = findViewById<TextView>(R.id.gyrxTextViewValue)
        val gyryTextViewValue: TextView = findViewById<TextView>(R.id.gyryTextViewValue)
        val gyrzTextViewValue: TextView = findViewById<TextView>(R.id.gyrzTextViewValue)
        val gyrsTextViewValue: TextView = findViewById<TextView>(R.id.gyrsTextViewValue)
        val longitudeTextView: TextView = findViewById<TextView>(R.id.longitudeTextView)
        val latitudeTextView: TextView = findViewById<TextView>(R.id.latitudeTextView)
        val distenceTextView: TextView = findViewById<TextView>(R.id.distenceTextView)
        addressTextView = findViewById<TextView>(R.id.addressTextView)
        val modifyThresholdButton: Button = findViewById<Button>(R.id.modifyThresholdButton)
        val addressQueryButton: Button = findViewById<Button>(R.id.addressQueryButton)
        val mapButton: Button = findViewById<Button>(R.id.mapButton)

        // Wrapping the adapter in a Ref lets receiveCallback swap in a rebuilt adapter that the
        // connect closures also see.
        val arrayAdapter = Ref.ObjectRef<ArrayAdapter<*>>()
        arrayAdapter.element = ArrayAdapter(
                this,// 上下文
                android.R.layout.simple_spinner_item, // 当前项的布局样式
                wellLidId // 数据源
        )
        arrayAdapter.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = arrayAdapter.element

        //加载报警提示音
        val beep = Ref.ObjectRef<SoundPool>()
        // Media audio attributes and at most three simultaneous streams.
        beep.element = SoundPool.Builder().run {
            val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build()
            setAudioAttributes(audioAttributes)
            setMaxStreams(3)
            build()
        }
        // Loads the alarm sound from the app's assets; the returned soundId is what every later
        // play call uses.
        val soundId =  beep.element.load(assets.openFd("warning.mp3"),1)

        val streamId = Ref.IntRef()
        // Gives streamId a real value right away, so a pause in receiveCallback has a stream to
        // target even before any alarm; the immediate pause keeps start-up silent.
        streamId.element = beep.element.play(soundId,1.0F,1.0F,0,-1,1.0F) //先播放报警器
        beep.element.pause(streamId.element)
        // The warning layout starts hidden and only appears once receiveCallback sees a warning.
        warningLayout.visibility = View.INVISIBLE

        // 连接云服务器
        connect(displayText, this, arrayAdapter,spinner, longitudeTextView, latitudeTextView, distenceTextView,
                accsTextViewValue, accxTextViewValue, accyTextViewValue, acczTextViewValue, gyrsTextViewValue,
                gyrxTextViewValue, gyryTextViewValue, gyrzTextViewValue,
                tempTextViewValue,
                ch4TextViewValue,
                co2TextViewValue,
                tvocTextViewValue,
                pressureTextViewValue,
                waterDistenceTextViewValue,
                warningLayout,
                streamId,
                beep,
                soundId,
                tempTextView,
                ch4TextView,
                co2TextView,
                tvocTextView,
                pressureTextView,
                waterDistenceTextView,
                accTextView,
                gyrTextView,
                this)

        // Spinner选择井盖事件
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Selecting an id only stores it. The screen changes on the next message: it fills in
            // if the message is from this id, or clears if it is from another id.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedItem = parent.getItemAtPosition(position).toString()
                wellLidChooseId = selectedItem
                Toast.makeText(applicationContext, selectedItem, Toast.LENGTH_SHORT).show()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // 点击修改布防事件跳转
        modifyThresholdButton.setOnClickListener {
            // Opens ModifyThresholdActivity through an explicit intent.
            val intent = Intent()
            intent.setClass(this@MainActivity, ModifyThresholdActivity::class.java)
            startActivity(intent) //打开一个新页面
        }

        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // here, so the address text is set on the UI thread.
        val handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if(msg.what == 1){
                    // Only messages with what == 1 are handled, and the lookup thread posts only
                    // that kind.
                    addressTextView.text =  msg.data.getString("address")
                }
            }
        }

        //点击查询地址事件
        addressQueryButton.setOnClickListener {
            // The lookup needs both coordinates above 0.1, the same threshold receiveCallback uses
            // for a valid fix.
            if (longitudeBd09>0.1 && latitudeBd09>0.1) {
                //在线程内部访问网络
                addressTextView.text =  "正在查询......"
                // The network request runs on a worker thread, since network access on the main
                // thread is not allowed on Android.
                Thread(Runnable {
                    var address: String? = ""
                    // The geocoder base address can be overridden through a system property; the
                    // location parameter is latitude first, then longitude.
                    val addressQueryAdr = System.getProperty("welllid.geocoderUrl", "https://h5gw.map.qq.com/ws/geocoder/v1/") + "?location=${latitudeBd09},${longitudeBd09}&get_poi=1&key=YOUR_MAP_KEY&apptag=lbs_geocoder"
                    // A null response becomes "", and an empty response posts nothing, so the
                    // label stays at "正在查询......".
                    val addressQuery = MyRequest().get(addressQueryAdr) ?: ""
                    Log.d("addressQuery",addressQuery)
                    if (addressQuery.isNotEmpty()){
                        try {
                        val addressQueryJson = JSONObject(addressQuery)
                        // A status of 0 fills in the address; 348 sets a fixed message; any other
                        // status leaves address empty, so the label is blanked.
                        var status =  addressQueryJson.getInt("status")

                        if (status == 0){
                            val res =  addressQueryJson.getString("result")
                            val resJson = JSONObject(res)
                            val poi_count = resJson.getInt("poi_count")
                            // Only the first point of interest is used, and its address and title
                            // are joined with no separator.
                            if (poi_count > 0){
                                val pois = resJson.getJSONArray("pois")
                                val poi  = JSONObject(pois.get(0).toString())
                                val poi_address = poi.getString("address")
                                val poi_title = poi.getString("title")
                                address  =  poi_address + poi_title
                            }
                        }else if(status == 348){
                            address  =  "参数错误，纬度超出范围"
                        }
                        } catch (e: JSONException) {
                            // After a JSON error the address still holds whatever was set before
                            // the failure (usually empty), and it is posted anyway.
                            Log.d("addressQuery", "Invalid answer: $addressQuery", e)
                        }
                        val msg = Message()
                        val bundle = Bundle()
                        bundle.putString("address",address)
                        msg.data = bundle
                        msg.what = 1
                        handler.sendMessage(msg)
                    }
                    // prepare and loop give this worker its own message loop; loop blocks, so the
                    // thread does not end after posting its result.
                    Looper.prepare()
                    Looper.loop()
                }).start()
            }else{
                Toast.makeText(this@MainActivity, "未连接到装置或正在搜星\n请稍后查询!", Toast.LENGTH_SHORT).show()
            }
        }

        // 点击地图事件跳转
        mapButton.setOnClickListener {
            // The map button needs both coordinates above 1, a stricter bound than the address
            // button's 0.1.
            if (longitudeBd09>1 && latitudeBd09>1) {
                Log.d("map", "经度：$latitudeBd09    纬度:$longitudeBd09")
                //地图链接
                val sb = StringBuffer("baidumap://map/navi")
                        .append("?coord_type=bd09ll&location=")
                        .append("$latitudeBd09,$longitudeBd09")
                        .append("&src=com.dravovel.yfwelllid")
                //创建意图，uri生语句中的意图开始启动,且调用隐式Intent(没有指定具体的Activity名字
                val intent = Intent().setData(Uri.parse(sb.toString()))
                // The implicit intent names no activity; if no installed app handles the map URI,
                // startActivity throws ActivityNotFoundException.
                startActivity(intent) //打开一个新页面
            }else{
                // This is the same notice the address button shows when there is no fix.
                Toast.makeText(this@MainActivity, "未连接到装置或正在搜星\n请稍后查询!", Toast.LENGTH_SHORT).show()
            }

        }

    }
}
