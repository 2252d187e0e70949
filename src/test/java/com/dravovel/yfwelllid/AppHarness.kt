/*
 * Runs the app under Robolectric against an MQTT broker on this machine, while a paho client plays
 * the well-lid device. Before each test the device connects with a fresh id and records every
 * message sent to any lid's cmd topic, and after each test both clients disconnect. The helpers
 * run the main looper while polling and use the app's "Subscribed to" log lines to know when it
 * listens. They also publish telemetry as the device would and walk the spinner to choose a lid.
 */
package com.dravovel.yfwelllid

import android.os.Looper
import android.widget.Spinner
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app started as a user starts it, against the broker on this machine, with the device played by a paho client. */
abstract class AppHarness {
    lateinit var device: MqttClient
    val commands = LinkedBlockingQueue<String>()

    @Before
    fun startDevice() {
        // Reset so that a command topic left by an earlier test cannot satisfy the wait in
        // startMainWithLid before this test's lid is chosen.
        MainActivity.cmdTopic = "no_select"
        device = connectDevice("device-" + System.nanoTime())
        device.subscribe("+/cmd") { _, message -> commands.add(message.toString()) }
    }

    @After
    fun stopClients() {
        // runCatching lets cleanup go on when the app's client is already disconnected, as the
        // threshold test leaves it.
        runCatching { MainActivity.mqttClient.disconnect(null, null) }
        device.disconnect()
    }

    fun connectDevice(clientId: String) = MqttClient("tcp://127.0.0.1:1883", clientId, MemoryPersistence()).apply {
        connect(MqttConnectOptions().apply { userName = "emqx"; password = "public".toCharArray() })
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        // Each round first runs what is queued on the main looper, where MQTT callbacks arrive, so
        // 500 rounds of 20 ms allow about ten seconds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * The count only grows within a test, so callers compare it with a count taken before.
     */
    fun subscriptions() = ShadowLog.getLogsForTag(MainActivity.TAG).count { it.msg.startsWith("Subscribed to") }

    fun startMain(): MainActivity {
        val before = subscriptions()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the subscription") { subscriptions() > before }
        return activity
    }

    fun publish(payload: String) = device.publish(
        RuntimeEnvironment.getApplication().getString(R.string.iotTopic), MqttMessage(payload.toByteArray()).apply { qos = 1 })

    fun telemetry(id: String, lng: String = "11623.4780", lat: String = "3954.4500", warning: String = "0,0,0,0,0,0,0,0,0") =
        """{"id":"$id","data":{"loc":["$lng","$lat"],"distance":12,"acc":[1.0123,0.0012,-0.0034,0.9876],""" +
            """"gyr":[0.5,0.1,0.2,0.3],"temp":25.5,"ch4":1.2,"co2":400.0,"tvoc":0.3,"bmp":101.325,"wd":1.5,"warning":[$warning]}}"""

    /** Starts the main screen, lets the lid report and chooses it in the spinner. */
    fun startMainWithLid(id: String, payload: String = telemetry(id)): MainActivity {
        val activity = startMain()
        val spinner = activity.findViewById<Spinner>(R.id.spinnerId)
        publish(payload)
        waitUntil("the lid in the spinner") { spinner.count == 2 }
        spinner.setSelection(1)
        waitUntil("the choice") { activity.wellLidChooseId == id }
        // This reading arrives after the choice, and the wait below shows that it is such a
        // reading that sets the command topic to this lid's.
        publish(payload)
        waitUntil("the lid's readings") { MainActivity.cmdTopic == "$id/cmd" }
        return activity
    }

    /**
     * Null after five seconds without a command, which tests use to show that nothing was sent.
     */
    fun nextCommand(): String? = commands.poll(5, TimeUnit.SECONDS)
}
