/*
 * Drives the main screen as a user and a reporting lid would. It covers listing lids, reconnecting
 * after the broker drops the app and retrying until a broker can be reached. It also covers
 * showing the chosen lid's readings and alarms, handing its position to a navigation app, querying
 * its address and opening the threshold screen. Two tests point the app elsewhere through the
 * system properties welllid.mqttUri and welllid.geocoderUrl and restore them in finally blocks, so
 * later tests reach the usual services again.
 */
package com.dravovel.yfwelllid

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHarness() {
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.color(id: Int) = findViewById<TextView>(id).currentTextColor
    private fun MainActivity.warningShown() = findViewById<LinearLayout>(R.id.warningLayout).visibility == View.VISIBLE
    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun startsConnectedAndListsEachLidThatReports() {
        val activity = startMain()
        val spinner = activity.findViewById<Spinner>(R.id.spinnerId)
        // Before any message, the spinner holds only its prompt and the warning panel is hidden.
        assertEquals(listOf("请选择井盖ID"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertTrue(!activity.warningShown())

        publish(telemetry("A1"))
        publish(telemetry("B2"))
        waitUntil("both lids") { spinner.count == 3 }
        assertEquals(listOf("请选择井盖ID", "A1", "B2"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // Ids are listed in arrival order, and the display text shows the latest raw payload even
        // though no lid is chosen.
        assertEquals(telemetry("B2"), activity.text(R.id.displayText))
    }

    @Test
    fun connectsAgainWhenTheConnectionIsLost() {
        val activity = startMain()
        val first = MainActivity.mqttClient
        // The app logs its client id, and the last such line belongs to the current client.
        val clientId = ShadowLog.getLogsForTag(MainActivity.TAG).last { it.msg.startsWith("kotlin-client-") }.msg
        val before = subscriptions()
        // The broker drops the app's connection when another client takes its id.
        connectDevice(clientId).disconnect()
        waitUntil("a new subscription") { subscriptions() > before }
        // Reconnecting built a new client and stored it in the shared MainActivity.mqttClient.
        assertNotSame(first, MainActivity.mqttClient)
        publish(telemetry("C3"))
        waitUntil("a message after reconnecting") { activity.findViewById<Spinner>(R.id.spinnerId).count == 2 }

        // Recreated, as on rotation: only the new screen's client still takes messages.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val old = screen.get()
        // Each new screen subscribes once more, hence before + 1 and then before + 2.
        waitUntil("the second screen's subscription") { subscriptions() > before + 1 }
        val shown = old.text(R.id.displayText)
        screen.recreate()
        waitUntil("the recreated screen's subscription") { subscriptions() > before + 2 }
        for (id in listOf("D4", "E5")) {
            publish(telemetry(id))
            waitUntil("$id on the recreated screen") { screen.get().text(R.id.displayText) == telemetry(id) }
        }
        assertEquals(shown, old.text(R.id.displayText))
    }

    @Test
    fun connectsOnceTheBrokerCanBeReached() {
        val uri = System.getProperty("welllid.mqttUri")
        // Opening and closing a socket yields a free port on which nothing listens yet, so the
        // first connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("welllid.mqttUri", "tcp://127.0.0.1:$port")
        var network: ServerSocket? = null
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitUntil("a failed connection") { ShadowLog.getLogsForTag(MainActivity.TAG).any { it.msg == "Connection failure" } }
            // The network comes up: the port now leads to the broker.
            network = ServerSocket(port)
            // A one-connection relay: one thread copies the app's bytes to the broker, the other
            // copies the broker's bytes back.
            thread(isDaemon = true) {
                val app = network.accept()
                val broker = Socket("127.0.0.1", 1883)
                thread(isDaemon = true) { app.getInputStream().copyTo(broker.getOutputStream()) }
                broker.getInputStream().copyTo(app.getOutputStream())
            }
            val before = subscriptions()
            // Five seconds of main-looper time run any task scheduled up to that far ahead; the
            // test depends on the retry being one of them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            waitUntil("a subscription after the retry") { subscriptions() > before }
        } finally {
            network?.close()
            System.setProperty("welllid.mqttUri", uri)
        }
    }

    @Test
    fun showsTheChosenLidsReadingsAndAlarms() {
        // 11624.2400, 3954.9000 is 116.404, 39.915 in degrees, which BD-09 turns into the
        // 116.416627, 39.922700 checked below. Only the first flag is set.
        val activity = startMainWithLid("A1", telemetry("A1", "11624.2400", "3954.9000", "1,0,0,0,0,0,0,0,0"))
        assertEquals("A1", ShadowToast.getTextOfLatestToast())
        assertEquals("经度:116.416627 E", activity.text(R.id.longitudeTextView))
        assertEquals("纬度:39.922700 N", activity.text(R.id.latitudeTextView))
        assertEquals("距离:12米", activity.text(R.id.distenceTextView))
        // Readings keep their given digits, except pressure, rounded to two places (101.325
        // becomes 101.33), and water distance, padded to two (1.5 becomes 1.50).
        assertEquals(listOf("1.0123", "0.0012", "-0.0034", "0.9876", "0.5", "0.1", "0.2", "0.3", "25.5°C", "1.2ppm", "400.0ppm", "0.3ppm", "101.33kPa", "1.50m"),
            listOf(R.id.accsTextViewValue, R.id.accxTextViewValue, R.id.accyTextViewValue, R.id.acczTextViewValue,
                R.id.gyrsTextViewValue, R.id.gyrxTextViewValue, R.id.gyryTextViewValue, R.id.gyrzTextViewValue,
                R.id.tempTextViewValue, R.id.ch4TextViewValue, R.id.co2TextViewValue, R.id.tvocTextViewValue,
                R.id.pressureTextViewValue, R.id.waterDistenceTextViewValue).map { activity.text(it) })
        assertTrue(activity.warningShown())
        // The first flag colours the temperature label alone.
        assertEquals(Color.RED, activity.color(R.id.tempTextView))
        assertEquals(Color.BLACK, activity.color(R.id.ch4TextView))

        activity.click(R.id.mapButton)
        val navigation = shadowOf(activity).nextStartedActivity.data.toString()
        // The URI starts with 39.922699, so it carries more digits of the latitude than the label,
        // which rounds it to 39.922700.
        assertTrue(navigation, navigation.startsWith("baidumap://map/navi?coord_type=bd09ll&location=39.922699"))
        assertTrue(navigation, navigation.endsWith("&src=com.dravovel.yfwelllid"))

        publish(telemetry("A1", warning = "0,0,0,0,0,0,0,0,1"))
        // The ninth flag colours the distance label and the temperature label turns black again,
        // so the colours follow only the latest flags.
        waitUntil("another flag") { activity.color(R.id.distenceTextView) == Color.RED }
        assertEquals(Color.BLACK, activity.color(R.id.tempTextView))
        assertTrue(activity.warningShown())
        publish(telemetry("B2"))
        waitUntil("another lid in the spinner") { activity.findViewById<Spinner>(R.id.spinnerId).count == 3 }
        // A reading from B2 adds it to the spinner but leaves the chosen lid's values and warning
        // panel as they were.
        assertEquals("25.5°C", activity.text(R.id.tempTextViewValue))
        assertTrue(activity.warningShown())

        // The payload that is not JSON comes first, and the good reading after it is still shown.
        publish("not a reading")
        publish(telemetry("A1", "0.0000", "0.0000"))
        // A zero position shows as not obtained, and with no flag set the warning panel hides.
        waitUntil("a reading without a position") { activity.text(R.id.longitudeTextView) == "经度:未获取到经度" }
        assertEquals("25.5°C", activity.text(R.id.tempTextViewValue))
        assertTrue(!activity.warningShown())
        activity.click(R.id.mapButton)
        assertEquals("未连接到装置或正在搜星\n请稍后查询!", ShadowToast.getTextOfLatestToast())

        activity.findViewById<Spinner>(R.id.spinnerId).setSelection(2)
        waitUntil("another choice") { activity.wellLidChooseId == "B2" }
        publish(telemetry("A1", warning = "0,0,0,0,0,0,0,0,1"))
        // After the switch to B2, a flagged reading from A1 leaves the values at --- and the
        // distance label black.
        waitUntil("the former lid's message") { activity.text(R.id.tempTextViewValue) == "---" }
        assertEquals("---", activity.text(R.id.gyrzTextViewValue))
        assertEquals(Color.BLACK, activity.color(R.id.distenceTextView))
    }

    @Test
    fun queriesTheAddressOfTheChosenLid() {
        val activity = startMain()
        activity.click(R.id.addressQueryButton)
        assertEquals("未连接到装置或正在搜星\n请稍后查询!", ShadowToast.getTextOfLatestToast())

        val chosen = startMainWithLid("A1")
        chosen.click(R.id.addressQueryButton)
        waitUntil("the address") { chosen.text(R.id.addressTextView) == "北京市东城区东长安街天安门" }

        // 9512.0000 is 95 + 12 / 60 = 95.2 degrees, past the range of latitude, and the service's
        // own error text is shown as the address.
        publish(telemetry("A1", lat = "9512.0000"))
        waitUntil("a latitude past 90") { chosen.text(R.id.latitudeTextView).startsWith("纬度:95.") }
        chosen.click(R.id.addressQueryButton)
        waitUntil("the service's error") { chosen.text(R.id.addressTextView) == "参数错误，纬度超出范围" }

        val geocoder = System.getProperty("welllid.geocoderUrl")
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A length of 0 makes HttpServer send a chunked body; the HTML page is not JSON and
            // leaves the address empty.
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.write("<html>busy</html>".toByteArray()); it.close() }
            start()
        }
        System.setProperty("welllid.geocoderUrl", "http://127.0.0.1:${busy.address.port}/")
        try {
            chosen.click(R.id.addressQueryButton)
            waitUntil("an answer that is not JSON") { chosen.text(R.id.addressTextView) == "" }
        } finally {
            System.setProperty("welllid.geocoderUrl", geocoder)
            busy.stop(0)
        }
    }

    @Test
    fun modifyButtonOpensTheThresholdScreen() {
        val activity = startMain()
        activity.click(R.id.modifyThresholdButton)
        // Only the target class of the started intent is checked.
        assertEquals(ModifyThresholdActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
