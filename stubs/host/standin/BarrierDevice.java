/*
 * Stand-in for a barrier's Bluetooth LE side (a device, not rebuilt here), over Robolectric's
 * Bluetooth shadows. It answers discovery with its name, accepts the GATT connection, offers the
 * service and characteristic the app looks for, and speaks the device's side of the app's
 * protocol: UTF-8 JSON lines, sent back as notifications of at most 20 bytes. Register gets a
 * nonce; the answer must be the hex SHA-256 of nonce + password, else an empty message refuses it.
 * Get gets the status; Set moves the barrier (opening, then open; or closing, then close). The
 * app's GATT callbacks arrive in order on a thread of their own without a Looper, as a phone's
 * Bluetooth stack calls them on a binder thread, and the link comes up only once connectGatt has
 * returned its handle to the app.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.Gson;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public final class BarrierDevice {

    private static final UUID SERVICE = UUID.fromString("36af786b-4d9c-4c70-b76f-e854440c8f01");
    private static final UUID CHARACTERISTIC = UUID.fromString("fffe0002-86eb-4a47-b966-9448c2108a25");
    private static final int CHUNK = 20;

    private final BluetoothDevice device;
    private final String password;
    private final Executor air = Executors.newSingleThreadExecutor(runnable -> {
        Thread binder = new Thread(runnable, "binder");
        binder.setDaemon(true);
        return binder;
    });
    private final StringBuilder received = new StringBuilder();
    private volatile String state;
    private String nonce;
    private boolean registered;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    public BarrierDevice(String name, String address, String password, String state) {
        this.password = password;
        this.state = state;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public String state() {
        return state;
    }

    /** Answers a running discovery with this device, as its advertising would. */
    public void answerDiscovery(Context context) {
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        received.setLength(0);
        registered = false;
        app = shadow.getGattCallback();
        // The device hears each write; everything else goes to the app as the stack would pass it.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                app.onCharacteristicWrite(gatt, written, status);
                receive(written.getValue());
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> air.execute(() -> shadow.notifyConnection(device.getAddress())));
    }

    private void receive(byte[] bytes) {
        received.append(new String(bytes, StandardCharsets.UTF_8));
        for (int end; (end = received.indexOf("\n")) >= 0; ) {
            JsonObject message = new Gson().fromJson(received.substring(0, end), JsonObject.class);
            received.delete(0, end + 1);
            answer(message);
        }
    }

    private void answer(JsonObject message) {
        String type = message.get("message").getAsString();
        JsonObject reply = new JsonObject();
        if (type.equals("REGISTER") && !message.has("answer")) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            nonce = hex(random);
            reply.addProperty("message", "REGISTER");
            reply.addProperty("status", "unauthorized");
            reply.addProperty("nonce", nonce);
        } else if (type.equals("REGISTER") && message.get("answer").getAsString().equals(answerFor(nonce))) {
            registered = true;
            reply.addProperty("message", "REGISTER");
            reply.addProperty("status", "success");
        } else if (registered && type.equals("GET")) {
            reply = status();
        } else if (registered && type.equals("SET")) {
            boolean open = message.get("status").getAsString().equals("open");
            state = open ? "opening" : "closing";
            send(status().toString());
            state = open ? "open" : "close";
            reply = status();
        } else {
            send("");
            return;
        }
        send(reply.toString());
    }

    private JsonObject status() {
        JsonObject status = new JsonObject();
        status.addProperty("message", "STATUS");
        status.addProperty("status", state);
        return status;
    }

    private void send(String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        for (int start = 0; start < bytes.length; start += CHUNK) {
            byte[] chunk = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + CHUNK));
            air.execute(() -> {
                characteristic.setValue(chunk);
                app.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    private String answerFor(String nonce) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((nonce + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
