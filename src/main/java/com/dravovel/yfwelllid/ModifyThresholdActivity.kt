/*
 * Lets the user pick a sensor category from a spinner, enter limits for it, and send each accepted
 * limit as a text command to MainActivity.cmdTopic over the shared MQTT client. onCreate wires the
 * whole screen: the spinner's item id (0 to 4) decides which input panel is visible and which
 * branch of the send button runs, and it is kept in a local variable that both listeners share.
 * The fence panel uses a WebView map page. Clicking the choose button loads that page, the page
 * calls back through AndroidInterface, and that callback starts getCurrentLocation, which fills
 * the coordinate fields and drives the page's circle-drawing functions. Coordinates pass through
 * CoordinateTransform twice: wgs84ToBd09 before they are shown, and bd09ToWgs84 before the fence
 * command is sent.
 */
package com.dravovel.yfwelllid

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * Only the map WebView and the three fence fields are members, because code outside onCreate
 * reaches them; every other view is a local in onCreate that its listeners capture.
 */
class ModifyThresholdActivity : AppCompatActivity() {

    /**
     * Log tag shared by the location code and by publish's success and failure logs.
     */
    val TAG = "LocationService"

    /**
     * Assigned in onCreate before any page callback can reach getCurrentLocation; only its last
     * known location is read.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Assigned in onCreate after the zoom-label and radius listeners are registered. Those
     * closures read it only when they fire, so it must be set before any click or text change
     * reaches them.
     */
    private lateinit var webView: WebView

    /**
     * Fence centre fields. Both the page's onLocationSelected callback and getCurrentLocation
     * write them, and the send button reads them back.
     */
    lateinit var thresholdEditTextNumberMapLng: EditText
    lateinit var thresholdEditTextNumberMapLat: EditText
    /**
     * Fence radius field. It must hold only digits for the watcher to redraw the circle, and a
     * value from 1 to 65535 for the send button to accept it.
     */
    lateinit var thresholdEditTextNumberMap: EditText

    /**
     * Closes the activity when the toolbar's up arrow is pressed; returning true tells the
     * framework the navigation was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
    /**
     * Builds the screen in one pass: window styling, view lookups, then listeners. The lint
     * suppression covers enabling JavaScript for the map page in the choose-button listener.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain every id looked up below; a missing id gives null, which fails
        // as soon as it is assigned to a non-null Kotlin type.
        setContentView(R.layout.activity_threshold)
        // Resizes the layout when the keyboard opens instead of panning it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // With the cleared translucency flag, the system-bar background flag and the transparent
        // colour, content is drawn under a see-through status bar. setStatusBarTextColor then
        // replaces these visibility flags: it keeps LAYOUT_FULLSCREEN and drops LAYOUT_STABLE.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        // 根据系统的深色模式设置状态栏文字颜色
        if (!isDarkMode(this)) {
            // In light mode this passes true, which sets LIGHT_STATUS_BAR so the status bar icons
            // turn dark; in dark mode that flag is left off.
            setStatusBarTextColor(this, true)
        } else {
            setStatusBarTextColor(this, false)
        }

        val spinner: Spinner = findViewById(R.id.spinnerId2)
        // The order of these labels fixes the ids that the listeners test. ArrayAdapter reports
        // each item's id as its position, so 温度 is 0, 大气压 is 2 and 电子围栏 is 4.
        val items = listOf("温度", "气体浓度", "大气压", "姿态", "电子围栏")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
        spinner.adapter = adapter

        val setTextView: TextView = findViewById(R.id.setTextView)

        // 温度阈值layout
        val setTempLayout: LinearLayout = findViewById(R.id.setTempLayout)
        // 气体阈值layout
        val setAirLayout: LinearLayout = findViewById(R.id.setAirLayout)
        // 大气压阈值layout
        val setPressureLayout: LinearLayout = findViewById(R.id.setPressureLayout)
        // 姿态layout
        val setPostureLayout: LinearLayout = findViewById(R.id.setPostureLayout)
        // 电子围栏layout
        val setMapLayout: LinearLayout = findViewById(R.id.setMapLayout)
        // Only the temperature panel starts visible, matching position 0, which the spinner shows
        // first.
        setTempLayout.visibility = LinearLayout.VISIBLE
        setAirLayout.visibility = LinearLayout.GONE
        setPressureLayout.visibility = LinearLayout.GONE
        setPostureLayout.visibility = LinearLayout.GONE
        setMapLayout.visibility = LinearLayout.GONE

        // 电子围栏开关
        val mapSwitch1: Switch = findViewById(R.id.mapSwitch1)
        // The fence coordinate and radius rows. The fence switch toggles them, separately from the
        // panel chosen in the spinner.
        val mapLonLayout: LinearLayout = findViewById(R.id.mapLonLayout)
        val mapLatLayout: LinearLayout = findViewById(R.id.mapLatLayout)
        val mapRangeLayout: LinearLayout = findViewById(R.id.mapRangeLayout)

        // 气象阈值id，温度
        val thresholdEditTextNumberTempH: EditText = findViewById(R.id.thresholdEditTextNumberTempH)
        val thresholdEditTextNumberTempL: EditText = findViewById(R.id.thresholdEditTextNumberTempL)

        // 阈值id，气体
        val thresholdEditTextNumberCh4: EditText = findViewById(R.id.thresholdEditTextNumberCh4)
        val thresholdEditTextNumberCo2: EditText = findViewById(R.id.thresholdEditTextNumberCo2)
        val thresholdEditTextNumberTvoc: EditText = findViewById(R.id.thresholdEditTextNumberTvoc)
        val thresholdButtonCh4:Button= findViewById(R.id.thresholdButtonCh4)
        val thresholdButtonCo2:Button= findViewById(R.id.thresholdButtonCo2)
        val thresholdButtonTvoc:Button= findViewById(R.id.thresholdButtonTvoc)

        // 阈值id，大气压
        val thresholdEditTextNumberPressure: EditText =
            findViewById(R.id.thresholdEditTextNumberPressure)
        // 阈值id，姿态
        val thresholdEditTextNumberAcc: EditText = findViewById(R.id.thresholdEditTextNumberAcc)
        val thresholdEditTextNumberGyr: EditText = findViewById(R.id.thresholdEditTextNumberGyr)
        // 阈值id，电子围栏
        thresholdEditTextNumberMapLng = findViewById(R.id.thresholdEditTextNumberMapLng)
        thresholdEditTextNumberMapLat = findViewById(R.id.thresholdEditTextNumberMapLat)
        thresholdEditTextNumberMap = findViewById(R.id.thresholdEditTextNumberMap)

        // 阈值设置按钮
        val thresholdButton: Button = findViewById(R.id.thresholdButton)
        // 电子围栏选择地点按钮
        val mapChooseButton: Button = findViewById(R.id.mapChooseButton)

        // 点击显示地图当前缩放等级
        setTextView.setOnClickListener {
            // 调用JavaScript方法
            webView.evaluateJavascript("javascript:getMapZoom()") { result ->
                // 处理返回的结果
                Log.d("WebView", "getMapZoom() = $result")
                // result is the script's return value encoded as JSON text, so a zoom of 12
                // arrives as the string 12.
                Toast.makeText(this, "缩放等级：$result",Toast.LENGTH_SHORT).show()
            }
        }


        // Turning the switch on only reveals the rows; the fence itself is set by the SCFRM
        // command from the send button. Turning it off publishes SCFRF=0 at once and hides the
        // rows even if that publish fails.
        mapSwitch1.setOnClickListener {
            // 开关打开时显示围栏设置，关闭时发布“SCFRF=0”
            if (mapSwitch1.isChecked) {
                Toast.makeText(this, "请设置电子围栏", Toast.LENGTH_SHORT).show()
                mapLonLayout.visibility = LinearLayout.VISIBLE
                mapLatLayout.visibility = LinearLayout.VISIBLE
                mapRangeLayout.visibility = LinearLayout.VISIBLE
            }
            else {
                // publish returns false for the no_select topic or a thrown MqttException, so this
                // Toast appears only when the command was handed to the client.
                if (publish(this, MainActivity.cmdTopic, "SCFRF=0"))
                    Toast.makeText(this, "关闭电子围栏!",Toast.LENGTH_SHORT).show()
                mapLonLayout.visibility = LinearLayout.GONE
                mapLatLayout.visibility = LinearLayout.GONE
                mapRangeLayout.visibility = LinearLayout.GONE
            }
            }

        // 监听电子围栏范围变化，在地图上绘制围栏
        thresholdEditTextNumberMap.addTextChangedListener(object : TextWatcher {
            // On each edit, text with a non-digit only sets an error and empty text does nothing.
            // Digits clear every circle on the page, draw one with the new radius, then call
            // updateMap from the setCircle callback. For example, typing 3, 0, 0 redraws three
            // times, with radius 3, then 30, then 300.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val inputText = s.toString()
                // matches requires the whole string to be digits, so a minus sign or a decimal
                // point, as in 12.5, sets the error.
                if (inputText.isNotEmpty() && !inputText.matches(Regex("\\d+"))) {
                    thresholdEditTextNumberMap.error = "仅允许输入数字"
                } else if (inputText.isNotEmpty()) {
                    // 调用 JavaScript 函数来清除所有围栏
                    webView.evaluateJavascript("javascript:clearCircles()") { result ->
                        Log.d("WebView", "JavaScript Result: $result")
                    }

                    // 创建 JavaScript 调用字符串，传入围栏半径值
                    val javascriptCall = "javascript:setCircle(${Integer.parseInt(thresholdEditTextNumberMap.text.toString())})"

                    // 调用 JavaScript 方法进行电子围栏绘制
                    webView.evaluateJavascript(javascriptCall) { result ->
                        Log.d("WebView", "JavaScript Result: $result")
                        // 调用 updateMap 方法，以更新地图缩放
                        webView.evaluateJavascript("javascript:updateMap()") { result ->
                            Log.d("WebView", "JavaScript Result: $result")
                        }
                    }
                }
            }
            // Required by TextWatcher and left empty; all the work happens in onTextChanged.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        webView = findViewById(R.id.mapWebView)

        // Shared by the spinner listener and the send button. -1 means nothing has been selected
        // yet, and the button refuses to send in that state.
        var selectedId:Long = -1

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Shows the panel for the chosen id and hides the other four. The send button is
            // hidden only for id 1, the gas panel, and shown again for any other id. For example,
            // picking 大气压 gives id 2, which shows setPressureLayout and the button.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // 获取选择的项的ID
                selectedId = id
                // 根据id设置阈值
                val selectedItem = parent.getItemAtPosition(position)

                Log.d("SpinnerExample", "Selected item ID: $selectedId")
                Log.d("SpinnerExample", "Selected item position: $position")
                Log.d("SpinnerExample", "Selected item: $selectedItem")

                // Ids outside 0 to 4 leave every panel as it was.
                if (selectedId.toInt() != -1) {
                    if (selectedId.toInt()==0) {
                        setTempLayout.visibility = LinearLayout.VISIBLE
                        setAirLayout.visibility = LinearLayout.GONE
                        setPressureLayout.visibility = LinearLayout.GONE
                        setPostureLayout.visibility = LinearLayout.GONE
                        setMapLayout.visibility = LinearLayout.GONE
                        thresholdButton.visibility = Button.VISIBLE
                    }
                    else if (selectedId.toInt()==1) {
                        setTempLayout.visibility = LinearLayout.GONE
                        setAirLayout.visibility = LinearLayout.VISIBLE
                        setPressureLayout.visibility = LinearLayout.GONE
                        setPostureLayout.visibility = LinearLayout.GONE
                        setMapLayout.visibility = LinearLayout.GONE
                        thresholdButton.visibility = Button.GONE
                    }
                    else if (selectedId.toInt()==2) {
                        setTempLayout.visibility = LinearLayout.GONE
                        setAirLayout.visibility = LinearLayout.GONE
                        setPressureLayout.visibility = LinearLayout.VISIBLE
                        setPostureLayout.visibility = LinearLayout.GONE
                        setMapLayout.visibility = LinearLayout.GONE
                        thresholdButton.visibility = Button.VISIBLE
                    }
                    else if (selectedId.toInt()==3) {
                        setTempLayout.visibility = LinearLayout.GONE
                        setAirLayout.visibility = LinearLayout.GONE
                        setPressureLayout.visibility = LinearLayout.GONE
                        setPostureLayout.visibility = LinearLayout.VISIBLE
                        setMapLayout.visibility = LinearLayout.GONE
                        thresholdButton.visibility = Button.VISIBLE
                    }
                    else if (selectedId.toInt()==4) {
                        setTempLayout.visibility = LinearLayout.GONE
                        setAirLayout.visibility = LinearLayout.GONE
                        setPressureLayout.visibility = LinearLayout.GONE
                        setPostureLayout.visibility = LinearLayout.GONE
                        setMapLayout.visibility = LinearLayout.VISIBLE
                        thresholdButton.visibility = Button.VISIBLE
                    }
                }
            }

            // Nothing changes here; selectedId keeps its last value.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // 什么也没选择时的处理
            }
        }


        // 初始化FusedLocationProviderClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // 供地图页面通过 AndroidInterface 回调
        class WebAppInterface(private val activity: ModifyThresholdActivity) {
            // The map page calls this through AndroidInterface on a thread other than the UI
            // thread, so the field updates are posted with runOnUiThread. The strings are written
            // as given and are only range-checked when the fence is sent.
            @JavascriptInterface
            fun onLocationSelected(lng: String, lat: String) {
                // 在UI线程中更新经纬度输入框
                activity.runOnUiThread {
                    activity.thresholdEditTextNumberMapLng.setText(lng)
                    activity.thresholdEditTextNumberMapLat.setText(lat)
                }
            }
            // The page calls this when it has loaded. It starts getCurrentLocation from the
            // interface thread; the location result is delivered later on the main thread.
            @JavascriptInterface
            fun onloadfinish() {
                Log.d("WebView", "onloadfinish()")
                activity.getCurrentLocation()
            }
        }

        // 选择地点按钮点击事件
        mapChooseButton.setOnClickListener {
            // Each click enables JavaScript, installs default clients so the page's navigation
            // stays inside this WebView, and reloads the bundled map page, which discards any
            // circle already drawn.
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = WebChromeClient()

            webView.loadUrl("file:///android_asset/map_picker.html")
            // 将Activity的引用传递给WebAppInterface
            webView.addJavascriptInterface(WebAppInterface(this), "AndroidInterface")
        }

        // 设置阈值按钮
        thresholdButton.setOnClickListener{
            // 是否选择阈值
            if (selectedId.toInt() != -1) {
                // Temperature sends two commands from one click: the upper limit as SCTH and the
                // lower limit as SCTL. Each is checked on its own, so one can be sent while the
                // other is rejected. Whole numbers from -99 to 100 pass; 35 in the upper field
                // sends SCTH=35#, while -100 or 35.5 shows the error.
                if (selectedId.toInt() == 0) {
                    if (thresholdEditTextNumberTempH.text.toString().toIntOrNull() != null && thresholdEditTextNumberTempH.text.toString()
                            .toInt() <= 100 && thresholdEditTextNumberTempH.text.toString().toInt() > -100
                    ) {
                        if (publish(
                            this,
                            MainActivity.cmdTopic,
                            "SCTH=" + thresholdEditTextNumberTempH.text.toString().toInt() + "#"
                        ))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        Toast.makeText(
                            this,
                            "温度阈值有误\n请重新输入!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    SystemClock.sleep(500)
                    if (thresholdEditTextNumberTempL.text.toString().toIntOrNull() != null && thresholdEditTextNumberTempL.text.toString()
                            .toInt() <= 100 && thresholdEditTextNumberTempL.text.toString().toInt() > -100
                    ) {
                        if (publish(
                            this,
                            MainActivity.cmdTopic,
                            "SCTL=" + thresholdEditTextNumberTempL.text.toString().toInt() + "#"
                        ))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        Toast.makeText(
                            this,
                            "温度阈值有误\n请重新输入!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                else if (selectedId.toInt() == 2) {
                    // Pressure must be a whole number from 80 to 150 inclusive; 101 sends
                    // SCSR=101#, while 79 or 101.3 shows the range error.
                    if (thresholdEditTextNumberPressure.text.toString().toIntOrNull() != null && thresholdEditTextNumberPressure.text.toString()
                            .toInt() <= 150 && thresholdEditTextNumberPressure.text.toString().toInt() >= 80
                    ) {
                        if (publish(
                            this,
                            MainActivity.cmdTopic,
                            "SCSR=" + thresholdEditTextNumberPressure.text.toString().toInt() + "#"
                        ))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        Toast.makeText(
                            this,
                            "范围有误\n请重新输入!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                else if (selectedId.toInt() == 3) {
                    if (thresholdEditTextNumberPressure.text.toString().toIntOrNull() != null && thresholdEditTextNumberPressure.text.toString()
                            .toInt() <= 150 && thresholdEditTextNumberPressure.text.toString().toInt() >= 80
                    ) {
                        if (publish(
                            this,
                            MainActivity.cmdTopic,
                            "SCSR=" + thresholdEditTextNumberPressure.text.toString().toInt() + "#"
                        ))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        Toast.makeText(
                            this,
                            "范围有误\n请重新输入!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // 选择电子围栏阈值
                else if (selectedId.toInt() == 4) {
                    // The fence is sent only when longitude and latitude both parse as doubles
                    // greater than 0 and at most 180, and the radius is a whole number from 1 to
                    // 65535. The 0.000000 centre that getCurrentLocation writes for an unusable
                    // fix therefore fails this check.
                    if (thresholdEditTextNumberMapLng.text.toString().toDoubleOrNull() != null && thresholdEditTextNumberMapLng.text.toString()
                            .toDouble() <= 180 && thresholdEditTextNumberMapLng.text.toString()
                            .toDouble() > 0 && thresholdEditTextNumberMapLat.text.toString().toDoubleOrNull() != null && thresholdEditTextNumberMapLat.text.toString()
                            .toDouble() <= 180 && thresholdEditTextNumberMapLat.text.toString()
                            .toDouble() > 0 && thresholdEditTextNumberMap.text.toString().toIntOrNull() != null && thresholdEditTextNumberMap.text.toString()
                            .toInt() <= 65535 && thresholdEditTextNumberMap.text.toString()
                            .toInt() > 0
                    ) {
                        // getCurrentLocation writes BD-09 values into these fields, so they are
                        // converted with bd09ToWgs84 before sending. Index 0 and index 1 of the
                        // result go into the payload in that order.
                        val coordinateTransform: CoordinateTransform = CoordinateTransform()
                        val newlatlng = coordinateTransform.bd09ToWgs84(thresholdEditTextNumberMapLng.text.toString().toDouble(),
                            thresholdEditTextNumberMapLat.text.toString().toDouble())
                        // The payload reads SCFRM=<index 0>,<index 1>,<radius>#, with each
                        // coordinate in Kotlin's default Double text; a radius of 500 ends it with
                        // ,500#.
                        if (publish(this, MainActivity.cmdTopic, "SCFRM="+newlatlng[0]+","+newlatlng[1]+
                                ","+ thresholdEditTextNumberMap.text.toString().toInt()+"#"))
                            Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        Toast.makeText(
                            this,
                            "电子围栏有误\n请重新输入!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                // Reached only while selectedId is still -1.
                Toast.makeText(this, "请选择一个阈值", Toast.LENGTH_SHORT).show()
            }
        }


    }

    /**
     * Fills the fence centre from the device's last known location and redraws the map around it.
     * Without fine-location permission it only asks for it and returns, so the fields keep their
     * old values until this runs again. The success listener runs on the main thread, where the
     * EditText and WebView calls are made.
     */
    fun getCurrentLocation() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission()
        } else {
            // lastLocation can complete with null when no fix is cached; that case only shows a
            // Toast.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                var latitude = 0.0
                var longitude = 0.0
                if (location != null) {
                    longitude = location.longitude
                    latitude = location.latitude
                    // Coordinates that are not both above 1 are replaced by 0,0 instead of being
                    // converted. Otherwise wgs84ToBd09 converts them, and index 0 is read back as
                    // longitude and index 1 as latitude.
                    if (longitude > 1 && latitude > 1) {
                        // 坐标转换
                        val coordinateTransform = CoordinateTransform()
                        val latlng = coordinateTransform.wgs84ToBd09(longitude, latitude)
                        Log.d(TAG, "转百度坐标系：$latlng")
                        longitude = latlng[0]
                        latitude = latlng[1]
                    } else {
                        longitude = 0.0
                        latitude = 0.0
                    }
                    // 更新经纬度输入框的值，并保留六位小数
                    thresholdEditTextNumberMapLng.setText(String.format("%.6f", longitude))
                    // Six decimal places of a degree is roughly 0.1 m; for example, 116.4 becomes
                    // 116.400000. String.format uses the device's default locale.
                    thresholdEditTextNumberMapLat.setText(String.format("%.6f", latitude))
                    Log.d("getCurrentLocation", "位置: $longitude, $latitude")
                    // 更新地图经纬度
                    webView.evaluateJavascript("javascript:lng = $longitude") { result ->
                        Log.d("WebView", "JavaScript Result: $result")
                    }
                    // Sets the page's global lng and lat with plain JavaScript statements built
                    // from the Double text, for example lat = 39.9.
                    webView.evaluateJavascript("javascript:lat = $latitude") { result ->
                        Log.d("WebView", "JavaScript Result: $result")
                    }

                    // 如果围栏范围为空，设置为默认值500
                    if (thresholdEditTextNumberMap.text.isEmpty()){
                        // Setting the default also fires the radius TextWatcher, so the page
                        // receives clearCircles, setCircle(500) and updateMap from the watcher as
                        // well as from the drawCircle callback below. That callback then clears
                        // the circles, calls setCircle with the field's radius, and refits the
                        // map.
                        thresholdEditTextNumberMap.setText("500")
                    }
                    // 创建JavaScript调用的字符串,调用JavaScript中的drawCircle函数，并传递经度和纬度参数
                    val javascriptCall = "javascript:drawCircle($longitude, $latitude, ${Integer.parseInt(thresholdEditTextNumberMap.text.toString())})"
                    // 调用JavaScript方法进行电子围栏绘制
                    webView.evaluateJavascript(javascriptCall) { result ->
                        // 调用 JavaScript 函数来清除所有围栏
                        webView.evaluateJavascript("javascript:clearCircles()") { result ->
                            Log.d("WebView", "JavaScript Result: $result")
                        }

                        // 创建 JavaScript 调用字符串，传入围栏半径值
                        val javascriptCall = "javascript:setCircle(${Integer.parseInt(thresholdEditTextNumberMap.text.toString())})"

                        // 调用 JavaScript 方法进行电子围栏绘制
                        webView.evaluateJavascript(javascriptCall) { result ->
                            Log.d("WebView", "JavaScript Result: $result")
                            // 调用 updateMap 方法，以更新地图缩放
                            webView.evaluateJavascript("javascript:updateMap()") { result ->
                                Log.d("WebView", "JavaScript Result: $result")
                            }
                        }
                    }

                } else {
                    // Shown when lastLocation completes with no location; the fields and the map
                    // are left as they were.
                    Toast.makeText(
                        this,
                        "无法获取位置",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Shows the system permission dialog for fine location, tagged with the request code below.
     */
    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    companion object {
        private const val LOCATION_PERMISSION_REQUEST_CODE = 100

        /**
         * Masks uiMode down to its night bits and compares them with NIGHT_YES, so an undefined
         * night mode counts as light.
         */
        private fun isDarkMode(activity: ModifyThresholdActivity): Boolean {
            val currentNightMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return currentNightMode == Configuration.UI_MODE_NIGHT_YES
        }

        /**
         * Overwrites every system UI visibility flag instead of adding to them. true gives
         * LIGHT_STATUS_BAR plus LAYOUT_FULLSCREEN, so the status bar icons are dark; false gives
         * LAYOUT_FULLSCREEN alone, so they are light.
         */
        private fun setStatusBarTextColor(activity: ModifyThresholdActivity, lightText: Boolean) {
            if (lightText) {
                // 如果背景是浅色，设置深色文字
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                // 如果背景是深色，设置浅色文字
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }

        /**
         * The topic "no_select" means no manhole cover is chosen, and nothing is published.
         * Publishing is asynchronous with QoS 1 and not retained; the Toasts that follow publish()
         * calls appear before delivery is confirmed. Returns whether the message was handed to the
         * client.
         */
        private fun publish(activity: ModifyThresholdActivity, topic: String, text: String, qos: Int = 1, retained: Boolean = false): Boolean {
            // apply makes the activity the receiver, so TAG and applicationContext inside the
            // listener resolve against it.
            activity.apply {
                // For no_select it shows a Toast and falls through to return false without
                // touching the client.
                if(topic == "no_select"){
                    Toast.makeText(activity, "请先选择井盖", Toast.LENGTH_SHORT).show()
                }else {
                    try {
                        val message = MqttMessage()
                        // The payload is text encoded by toByteArray's default UTF-8, so SCTH=35#
                        // goes out as 8 bytes.
                        message.payload = text.toByteArray()
                        message.qos = qos
                        message.isRetained = retained
                        MainActivity.mqttClient.publish(topic, message, null, object : IMqttActionListener {
                            override fun onSuccess(asyncActionToken: IMqttToken?) {
                                Log.d(TAG, "$text published to $topic")
                            }

                            override fun onFailure(
                                asyncActionToken: IMqttToken?,
                                exception: Throwable?
                            ) {
                                Log.d(TAG, "Failed to publish $text to $topic")
                                // 发送失败，显示吐司
                                Toast.makeText(
                                    applicationContext,
                                    "发送失败，请检查网络连接",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                        // Reached once the client accepts the call without throwing; a later
                        // asynchronous failure only logs and shows a Toast, and it cannot change
                        // this result.
                        return true
                    } catch (e: MqttException) {
                        e.printStackTrace()
                        Toast.makeText(applicationContext, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            return false
        }

        private fun onBackPressed(activity: ModifyThresholdActivity) {
            // 如果网页可以返回，则返回网页的上一页
            if (activity.webView.canGoBack()) {
                activity.webView.goBack()
            } else {
                // 否则，执行默认的返回操作
                activity.onBackPressed()
            }
        }
    }

}
