// Stand-in for the MQTT Android service library's client, which no registry here serves (see README):
// it hands each call on to paho's MqttAsyncClient and, as the Android client does, delivers every
// callback and listener on the main looper, since they touch views.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient client;

    /**
     * Context and ackType are ignored here, whereas the library's client uses the context to bind
     * its Android MQTT service.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                main.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                main.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                main.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.connect(options, userContext, onMain(callback));
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.subscribe(topic, qos, userContext, onMain(callback));
    }

    public IMqttToken unsubscribe(String topic, Object userContext, IMqttActionListener callback)
            throws MqttException {
        return client.unsubscribe(topic, userContext, onMain(callback));
    }

    public IMqttToken disconnect(Object userContext, IMqttActionListener callback) throws MqttException {
        return client.disconnect(userContext, onMain(callback));
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message, Object userContext,
                                      IMqttActionListener callback) throws MqttException {
        return client.publish(topic, message, userContext, onMain(callback));
    }

    /** Frees the client; like the Android client, it only logs when the client is not yet disconnected. */
    public void close() {
        try {
            client.close();
        } catch (MqttException e) {
            Log.d("MqttAndroidClient", "close: " + e);
        }
    }

    private IMqttActionListener onMain(IMqttActionListener listener) {
        if (listener == null) {
            return null;
        }
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                main.post(() -> listener.onSuccess(token));
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                main.post(() -> listener.onFailure(token, exception));
            }
        };
    }
}
