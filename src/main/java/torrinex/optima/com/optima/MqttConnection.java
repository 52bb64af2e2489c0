/*
 * Holds one asynchronous MQTT client that logs in with the given user name and password. On every
 * connect it subscribes to the status topic of every second barrier entry, and it sends open or
 * close commands as JSON. Each event from the client's thread is posted to the main looper and
 * passed to whichever callback is set at that moment. A caller therefore sets the callback after
 * construction and handles all events on the UI thread.
 */
package torrinex.optima.com.optima;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The link to the app's MQTT broker, logged in as the user. It listens on the status topic of each
 * barrier (the even entries of the list) and publishes commands to the topic it is given. The
 * callback set here is called on the main thread, so it may change views.
 */
public class MqttConnection {

    private static final String SERVER_URI = "tcp://cloud.example:1883";

    private final MqttAsyncClient client;
    private final Handler mainHandler;
    private volatile MqttCallbackExtended callback;

    public MqttConnection(Context context, List<Barrier> entries, String userName, String password) {
        mainHandler = new Handler(context.getMainLooper());
        final List<String> statusTopics = new ArrayList<>();
        // Only even indexes are taken: for six entries the topics of entries 0, 2 and 4 are
        // subscribed, and the odd entries are skipped.
        for (int i = 0; i < entries.size(); i += 2) {
            statusTopics.add(entries.get(i).getTopic());
        }
        try {
            // A creation failure becomes an unchecked IllegalStateException, so callers of the
            // constructor need not catch MqttException.
            client = new MqttAsyncClient(SERVER_URI, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
        client.setCallback(new MqttCallbackExtended() {
            // Subscribing inside connectComplete means every automatic reconnect subscribes again,
            // which the default clean session needs because the broker forgets its subscriptions
            // on reconnect.
            @Override
            public void connectComplete(final boolean reconnect, final String serverURI) {
                try {
                    // A new int array is all zeros, so every topic is subscribed at QoS 0.
                    int[] qos = new int[statusTopics.size()];
                    client.subscribe(statusTopics.toArray(new String[0]), qos);
                } catch (MqttException e) {
                    Log.w("mqtt", "Subscribe failed", e);
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.connectComplete(reconnect, serverURI);
                    }
                });
            }

            @Override
            public void connectionLost(final Throwable cause) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.connectionLost(cause);
                    }
                });
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // An exception from the caller's handler is logged and dropped here, so it
                        // does not escape the main-thread runnable.
                        try {
                            callback.messageArrived(topic, message);
                        } catch (Exception e) {
                            Log.w("mqtt", "Message not handled", e);
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.deliveryComplete(token);
                    }
                });
            }
        });

        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(userName);
        options.setPassword(password.toCharArray());
        // After a lost connection the client reconnects by itself, and connectComplete then runs
        // with reconnect set to true.
        options.setAutomaticReconnect(true);
        // connect() is asynchronous: it returns at once and success arrives later through
        // connectComplete, so only a failure to start the attempt is logged here.
        try {
            client.connect(options);
        } catch (MqttException e) {
            Log.w("mqtt", "Connect failed", e);
        }
    }

    /**
     * The callback field is read when the posted runnable runs, not when the event arrives, so
     * events before setCallback are dropped and a newly set callback also receives events still
     * queued.
     */
    private void onMain(final Runnable call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) call.run();
            }
        });
    }

    public void setCallback(MqttCallbackExtended callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Asks the barrier with deviceId to open (open true) or close, as
     * {"deviceid": ..., "state": "open" or "close", "gsm_number": ...}.
     */
    public void publishState(String topic, String deviceId, boolean open, String gsmNumber)
            throws MqttException, UnsupportedEncodingException {
        // A LinkedHashMap keeps insertion order, so the JSON keys always come out as deviceid,
        // state, gsm_number, with no spaces.
        Map<String, String> command = new LinkedHashMap<>();
        command.put("deviceid", deviceId);
        command.put("state", open ? "open" : "close");
        command.put("gsm_number", gsmNumber);
        // QoS 1 asks for delivery at least once; retained false means a client that subscribes
        // later does not get this command.
        client.publish(topic, new Gson().toJson(command).getBytes("UTF-8"), 1, false);
    }
}
