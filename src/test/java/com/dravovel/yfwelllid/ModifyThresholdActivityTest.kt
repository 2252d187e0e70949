/*
 * Tests the threshold screen as reached from the main screen's button. It covers the category
 * spinner switching panels, the checks on entered values and the commands the screen publishes to
 * the chosen lid, which the harness's device records. It also covers the fence, entered in BD-09
 * but sent in WGS-84, and the map page that picks a fence through a JavaScript bridge and the
 * device's location. choose waits until the wanted panel shows, since the selection is handled on
 * the main looper.
 */
package com.dravovel.yfwelllid

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModifyThresholdActivityTest : AppHarness() {
    /**
     * Kept in the order of the spinner's categories, so a category's index also picks its panel.
     */
    private val panels = listOf(R.id.setTempLayout, R.id.setAirLayout, R.id.setPressureLayout, R.id.setPostureLayout, R.id.setMapLayout)

    /** Opens the threshold screen from the main screen's button, as a user does. */
    private fun openFrom(main: MainActivity): ModifyThresholdActivity {
        main.findViewById<Button>(R.id.modifyThresholdButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The screen is built from the intent the main screen started, so it gets whatever extras
        // that intent carries.
        return Robolectric.buildActivity(ModifyThresholdActivity::class.java, intent).setup().get()
    }

    private fun ModifyThresholdActivity.choose(category: Int) {
        findViewById<Spinner>(R.id.spinnerId2).setSelection(category)
        waitUntil("category $category") { findViewById<View>(panels[category]).visibility == View.VISIBLE }
    }

    private fun ModifyThresholdActivity.enter(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun ModifyThresholdActivity.send() = findViewById<Button>(R.id.thresholdButton).performClick()
    /**
     * The shadow records the URLs the WebView loaded and the scripts evaluated, along with their
     * callbacks.
     */
    private fun ModifyThresholdActivity.web() = shadowOf(findViewById<WebView>(R.id.mapWebView))

    @Test
    fun showsThePanelOfEachCategoryAndClosesWithTheUpArrow() {
        val screen = openFrom(startMain())
        val spinner = screen.findViewById<Spinner>(R.id.spinnerId2)
        assertEquals(listOf("温度", "气体浓度", "大气压", "姿态", "电子围栏"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        for (category in listOf(0, 1, 2, 3, 4)) {
            if (category > 0) screen.choose(category)
            assertEquals(panels.map { if (it == panels[category]) View.VISIBLE else View.GONE },
                panels.map { screen.findViewById<View>(it).visibility })
            // The send button hides only for the gas category.
            assertEquals(if (category == 1) View.GONE else View.VISIBLE, screen.findViewById<Button>(R.id.thresholdButton).visibility)
        }
        // The up arrow arrives as the android.R.id.home menu item.
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun sendsNothingBeforeALidIsChosen() {
        val screen = openFrom(startMain())
        screen.enter(R.id.thresholdEditTextNumberTempH, "35")
        screen.enter(R.id.thresholdEditTextNumberTempL, "-5")
        screen.send()
        assertTrue(ShadowToast.showedToast("请先选择井盖"))
        assertNull(nextCommand())
    }

    @Test
    fun sendsThresholdCommandsToTheChosenLid() {
        val screen = openFrom(startMainWithLid("A1"))
        screen.enter(R.id.thresholdEditTextNumberTempH, "101")
        screen.enter(R.id.thresholdEditTextNumberTempL, "-5")
        screen.send()
        // Each bound is checked and sent on its own: the valid low bound goes out although the
        // high one is refused.
        assertEquals("SCTL=-5#", nextCommand())
        assertTrue(ShadowToast.showedToast("温度阈值有误\n请重新输入!"))
        screen.enter(R.id.thresholdEditTextNumberTempH, "35")
        screen.send()
        assertEquals("SCTH=35#", nextCommand())
        // With both bounds valid, the high bound is sent before the low one.
        assertEquals("SCTL=-5#", nextCommand())

        screen.choose(2)
        screen.enter(R.id.thresholdEditTextNumberPressure, "79")
        screen.send()
        assertEquals("范围有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
        screen.enter(R.id.thresholdEditTextNumberPressure, "150")
        screen.send()
        assertEquals("SCSR=150#", nextCommand())

        screen.choose(4)
        val fence = screen.findViewById<Switch>(R.id.mapSwitch1)
        // Switching on only shows the range fields. Nothing is sent until switching off, which
        // sends exactly SCFRF=0 and hides them.
        fence.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.mapRangeLayout).visibility)
        fence.performClick()
        assertEquals("SCFRF=0", nextCommand())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.mapRangeLayout).visibility)

        // The client refuses to publish once it is disconnected: no success is shown.
        MainActivity.mqttClient.disconnect(null, null).waitForCompletion()
        screen.choose(2)
        ShadowToast.reset()
        screen.send()
        // The pressure field still holds 150, so the failure comes from the publish, not from the
        // check.
        assertEquals("发送失败，请检查网络连接", ShadowToast.getTextOfLatestToast())
        assertTrue(!ShadowToast.showedToast("发送成功!"))
    }

    @Test
    fun sendsTheFenceInWgs84() {
        val screen = openFrom(startMainWithLid("A1"))
        screen.choose(4)
        // A lone dot, and then a radius of 0, are both refused.
        screen.enter(R.id.thresholdEditTextNumberMapLng, ".")
        screen.enter(R.id.thresholdEditTextNumberMapLat, "39.922700")
        screen.enter(R.id.thresholdEditTextNumberMap, "500")
        screen.send()
        assertEquals("电子围栏有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
        // 116.416627, 39.922700 is the BD-09 form of 116.404, 39.915, and the command carries the
        // latter within 1e-4, so the screen converts back to WGS-84.
        screen.enter(R.id.thresholdEditTextNumberMapLng, "116.416627")
        screen.enter(R.id.thresholdEditTextNumberMap, "0")
        screen.send()
        assertEquals("电子围栏有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
        screen.enter(R.id.thresholdEditTextNumberMap, "500")
        screen.send()
        val fence = Regex("SCFRM=([\\d.]+),([\\d.]+),500#").matchEntire(nextCommand()!!)!!.groupValues
        assertEquals(116.404, fence[1].toDouble(), 1e-4)
        assertEquals(39.915, fence[2].toDouble(), 1e-4)
    }

    @Test
    fun picksTheFenceOnTheMapPage() {
        val screen = openFrom(startMain())
        screen.choose(4)
        screen.findViewById<Button>(R.id.mapChooseButton).performClick()
        assertEquals("file:///android_asset/map_picker.html", screen.web().lastLoadedUrl)
        // The bridge is reached by reflection, since the test knows it only as the object
        // registered under AndroidInterface.
        val page = screen.web().getJavascriptInterface("AndroidInterface")
        val onloadfinish = page.javaClass.getMethod("onloadfinish")

        onloadfinish.invoke(page)
        // Without the fine location permission, the page's load asks for it instead of reading a
        // position.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())

        shadowOf(screen.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(screen.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { longitude = 116.404; latitude = 39.915; time = 1 })
        onloadfinish.invoke(page)
        waitUntil("the current location") { screen.web().lastEvaluatedJavascript.startsWith("javascript:drawCircle(") }
        // 116.404, 39.915 shows in BD-09, and the radius starts at 500.
        assertEquals("116.416627", screen.findViewById<EditText>(R.id.thresholdEditTextNumberMapLng).text.toString())
        assertEquals("39.922700", screen.findViewById<EditText>(R.id.thresholdEditTextNumberMapLat).text.toString())
        assertEquals("500", screen.findViewById<EditText>(R.id.thresholdEditTextNumberMap).text.toString())
        assertTrue(screen.web().lastEvaluatedJavascript.endsWith(", 500)"))
        // Each script's callback evaluates the next one: drawCircle, then setCircle, then
        // updateMap.
        screen.web().lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertEquals("javascript:setCircle(500)", screen.web().lastEvaluatedJavascript)
        screen.web().lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertEquals("javascript:updateMap()", screen.web().lastEvaluatedJavascript)

        // A point picked on the page is copied into the fields as given, with no conversion.
        page.javaClass.getMethod("onLocationSelected", String::class.java, String::class.java).invoke(page, "116.5", "39.9")
        assertEquals("116.5", screen.findViewById<EditText>(R.id.thresholdEditTextNumberMapLng).text.toString())
        assertEquals("39.9", screen.findViewById<EditText>(R.id.thresholdEditTextNumberMapLat).text.toString())

        screen.enter(R.id.thresholdEditTextNumberMap, "800")
        assertEquals("javascript:setCircle(800)", screen.web().lastEvaluatedJavascript)
        screen.enter(R.id.thresholdEditTextNumberMap, "8o0")
        assertEquals("仅允许输入数字", screen.findViewById<EditText>(R.id.thresholdEditTextNumberMap).error)
        // Text with a letter sets an error on the field and draws nothing new.
        assertEquals("javascript:setCircle(800)", screen.web().lastEvaluatedJavascript)

        screen.findViewById<TextView>(R.id.setTextView).performClick()
        assertEquals("javascript:getMapZoom()", screen.web().lastEvaluatedJavascript)
        // The callback's value is the zoom level shown in the toast.
        screen.web().lastEvaluatedJavascriptCallback.onReceiveValue("15")
        assertEquals("缩放等级：15", ShadowToast.getTextOfLatestToast())
    }
}
