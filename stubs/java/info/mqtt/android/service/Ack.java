// Stand-in for the MQTT Android service library's Ack, which no registry here serves (see README).
package info.mqtt.android.service;

/** How arrived messages are acknowledged; paho acknowledges them itself, as AUTO_ACK asks. */
public enum Ack {
    /**
     * The library also has MANUAL_ACK.
     */
    AUTO_ACK
}
