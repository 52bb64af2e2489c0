/*
 * Shows one barrier gate's state and lets the user toggle it. Each press tries an MQTT publish
 * first, then a BLE exchange, and falls back to a dialog offering a call or a prefilled SMS. Gate
 * data is read from the "Info" JSON in SharedPreferences: gate 0 supplies the name, BLE name,
 * password and GSM number, and gate 1 supplies the MQTT topic. State changes arriving from MQTT
 * messages or BLE notifications are written into the shared status field, redrawn by updateStatus
 * and saved back to the same preference. The BLE path is a chain of GATT callbacks that share the
 * session, gatt, characteristic and scanState fields.
 */
package torrinex.optima.com.optima;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class BarrierFragment extends Fragment {

    ImageButton barrierButton;
    TextView gateNameView;
    TextView gateAddressView;
    AnimationDrawable spinAnimation;
    SharedPreferences prefs;
    /**
     * Taken once when the fragment object is created; sendCommand checks it for null before
     * choosing the BLE path.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private Handler handler;
    /**
     * Holds gate 0's getBluetoothAddress() value, and the scan compares it with the name each
     * discovered device reports.
     */
    String deviceName;
    /**
     * Last known gate state: loaded from config, then overwritten by MQTT messages and BLE STATUS
     * replies; sendCommand reads it to choose between open and close.
     */
    String status;
    String password;
    String phoneNumber;
    BarrierList gateConfig;
    List<Barrier> gates;
    DeviceState statusResponse;
    MqttConnection mqttClient;
    /**
     * A new instance is made on each button press; disconnectGatt sets it to null, which is why
     * the notification handler checks it.
     */
    BleProtocol session;
    /**
     * Is 0 until the current scan matches a device, then 1; each click resets it, and the
     * five-second timeout reads it.
     */
    private int scanState;
    /**
     * Set when connectGatt starts and cleared in onConnectionStateChange on disconnect; the
     * characteristic below is set once services are discovered.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * These two UUIDs locate the one characteristic used for both writes and notifications.
     */
    private static final UUID SERVICE_UUID = UUID
            .fromString("36af786b-4d9c-4c70-b76f-e854440c8f01");
    private static final UUID CHARACTERISTIC_UUID = UUID
            .fromString("fffe0002-86eb-4a47-b966-9448c2108a25");

    /**
     * Torrinex kontrol fragment'idir.
     */

    private void startBleScan(final String name, final String type) {

        // A new handler is created per scan, and it gets two five-second tasks: this one stops
        // discovery and offers SMS if nothing matched, and the later one unregisters the receiver.
        handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                bluetoothAdapter.cancelDiscovery ();
                if (scanState == 0) showSmsDialog(phoneNumber);
            }
        }, 5000);

        // A "SET" scan marks the new session as registered, so the first STATUS reply makes it
        // send a toggle command; any other type leaves the flag as the new session has it.
        if (type.equals("SET")) session.setRegistered(true);

        final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {

            // onCharacteristicChanged to receive notifications
            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt,
                                                final BluetoothGattCharacteristic characteristic) {
                final byte[] value = characteristic.getValue();

                Log.d("BLE device","onCharacteristicChanged: " + characteristic.getUuid());

                // A message is parsed only when receiveChunk returns true for this chunk. Until
                // then each notification just feeds the session. A notification after
                // disconnectGatt dropped the session is ignored.
                if (session != null && session.receiveChunk(value))
                {
                    Log.i("BLE device","Reading messages");
                    String msg = session.parseMessage();
                    Log.v("BLE device","MESAJ: " + msg);
                    // An empty parsed message ends the BLE attempt and offers SMS or a call
                    // instead. The dialog is built on the UI thread, not on the GATT callback's.
                    if (msg.isEmpty()) {
                        Log.v("BLE device","BOŞ MESAJ");
                        disconnectGatt(BarrierFragment.this.gatt);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSmsDialog(phoneNumber);
                            }
                        });
                    }
                    else
                    {
                        try {
                            JSONObject json = new JSONObject(msg);
                            Log.v("BLE device","JSON " + json);

                            // The exchange runs as follows: Register is written, then a
                            // REGISTER/unauthorized reply carries a nonce, RegisterAnswer is
                            // written, REGISTER/success follows, Get is written, and finally
                            // STATUS arrives.
                            if (json.getString("message").equals("REGISTER")){
                                if (json.getString("status").equals("unauthorized"))
                                {
                                    // The nonce goes into the session before RegisterAnswer is
                                    // built, so that build call can see it.
                                    String nonce = json.getString("nonce");
                                    session.setNonce(nonce);
                                    Log.d("BLE device","Nonce:" + nonce);

                                    BarrierFragment.this.characteristic.setValue(session.buildMessage("RegisterAnswer"));
                                    gatt.writeCharacteristic(BarrierFragment.this.characteristic);
                                }

                                else if (json.getString("status").equals("success"))
                                {
                                    BarrierFragment.this.characteristic.setValue(session.buildMessage("Get"));
                                    gatt.writeCharacteristic(BarrierFragment.this.characteristic);
                                }
                            }
                            else if (json.getString("message").equals("STATUS"))
                            {
                                // The field is written here on the GATT callback thread, and only
                                // the redraw is posted to the UI thread.
                                status = json.getString("status");
                                getActivity().runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        updateStatus(status);
                                        // Code here will run in UI thread
                                    }
                                });
                                // In command mode, close or closing sends SetOpen and every other
                                // state sends SetClose; for example, "opening" sends SetClose.
                                // Clearing the flag afterwards sends the STATUS reply to the
                                // command down the read branch.
                                if (session.getRegistered()) //Register edilmişse ve komut gönderme modundaysa
                                {
                                    if (json.getString("status").equals("close") || json.getString("status").equals("closing"))
                                    {
                                        BarrierFragment.this.characteristic.setValue(session.buildMessage("SetOpen"));
                                        BarrierFragment.this.gatt.writeCharacteristic(BarrierFragment.this.characteristic);
                                    }
                                    else
                                    {
                                        BarrierFragment.this.characteristic.setValue(session.buildMessage("SetClose"));
                                        BarrierFragment.this.gatt.writeCharacteristic(BarrierFragment.this.characteristic);
                                    }
                                    session.setRegistered(false);
                                }
                                else //Register edilmemişse ve bilgi alma modundaysa
                                {
                                    // In read mode only a settled open or close state disconnects;
                                    // opening or closing keeps the link up, so later STATUS
                                    // notifications keep updating the button.
                                    if (json.getString("status").equals("close") || json.getString("status").equals("open"))
                                    {
                                        disconnectGatt(BarrierFragment.this.gatt);
                                    }
                                }
                            }

                        } catch (JSONException | NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
                Log.v("BLE device","onCharacteristicRead: " + status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {
                Log.v("BLE device","onCharacteristicWrite: " + status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // A connection only starts service discovery, and the exchange goes on in
                // onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("BLE device",
                            gatt.getDevice() + ": Connected.. ");
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("BLE device",
                            gatt.getDevice() + ": Disconnected.. ");
                    // The field, not the callback parameter, is closed and nulled here, so a later
                    // disconnectGatt call returns at once.
                    BarrierFragment.this.gatt.close();
                    BarrierFragment.this.gatt = null;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    for (int i = 0; i < gatt.getServices().size(); i++) {
                        Log.d("BLE device", "Discovered uuid::"
                                + gatt.getServices().get(i).getUuid());
                    }
                    characteristic = gatt.getService(SERVICE_UUID)
                            .getCharacteristic(CHARACTERISTIC_UUID);

                    // This turns on local notification delivery, so replies on the characteristic
                    // reach onCharacteristicChanged.
                    gatt.setCharacteristicNotification(
                            characteristic, true);

                    try {
                        // The first message of the exchange is Register, and it is written as soon
                        // as the characteristic is found.
                        characteristic.setValue(session.buildMessage("Register"));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    gatt.writeCharacteristic(characteristic);
                } else {
                    // If service discovery fails, the SMS and call dialog is offered on the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSmsDialog(phoneNumber);
                        }
                    });
                }
            }
        };

        // Create a BroadcastReceiver for ACTION_FOUND.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("BLE Device", action);
                // When discovery finds a device
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice btleDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = btleDevice.getName();
                    Log.i("BLE Device Name: ", "Found: " + deviceName);

                    // The scanState check makes sure only the first match connects, even if
                    // discovery reports the same device again before it is cancelled.
                    if (name.equals(deviceName) && scanState == 0)
                    {
                        scanState = 1;
                        Log.i("BLE Device Name: ", "Matched: " + deviceName);

                        // The connection uses LE transport with autoConnect false; discovery is
                        // cancelled after the connect call.
                        gatt = btleDevice.connectGatt(null, false, btleGattCallback, BluetoothDevice.TRANSPORT_LE);
                        bluetoothAdapter.cancelDiscovery();
                    }
                }
            }
        };

        // The receiver is registered before startDiscovery, so no ACTION_FOUND broadcast from this
        // scan is missed.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        final Activity activity = getActivity();
        activity.registerReceiver(receiver, filter);
        bluetoothAdapter.startDiscovery();
        // The receiver goes when the scan's five seconds are up.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.unregisterReceiver(receiver);
            }
        }, 5000);

    }

    /**
     * Here open means "ask the gate to open". It is true only when the last status is close or
     * closing; for example, status "open" sends a close request. The pressed image is shown before
     * any attempt.
     */
    private void sendCommand(String topic, String status, final String phone) {
        boolean open = false;

        updateButtonImage(status);

        if (status.equals("close") || status.equals("closing")) {
            open = true;
        }

        // The order of attempts is MQTT first, then BLE, then SMS. MQTT is skipped when the broker
        // link is down or the last known status is "disconnected"; a failed publish offers SMS.
        if (mqttClient.isConnected() && !status.equals("disconnected")) {
            try {
                // The gate password and the user's phone go with the request, and the command's
                // result comes back later through the MQTT callback's messageArrived.
                mqttClient.publishState(topic, password, open, phone);
            } catch (MqttException e) {
                e.printStackTrace();
                showSmsDialog(phoneNumber);
            } catch (UnsupportedEncodingException e) {
                // An encoding failure is only logged, with no SMS fallback.
                e.printStackTrace();
            }

        } else {

            // The BLE path needs a non-empty name from the config and an adapter; otherwise the
            // SMS dialog is the only choice.
            if (!(deviceName.isEmpty()) && (bluetoothAdapter != null)) {
                // Android requires location permission for discovery results. The request is not
                // awaited, so the scan may start before the user answers.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
                // If Bluetooth is off, the user is asked to enable it, and onActivityResult starts
                // the scan or falls back to SMS.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intentBtEnabled,0);
                } else {
                    startBleScan(deviceName, "SET");
                }
            } else {
                showSmsDialog(phoneNumber);
            }

        }


    }

    private void connectMqtt(List<Barrier> gates, String phoneNumber, String password) {
        // MQTT credentials come from the app preferences, with "DEFAULT" when they are absent,
        // which is separate from gate 0's password used by BLE.
        mqttClient = new MqttConnection(getActivity().getApplicationContext(), gates, phoneNumber, password);

        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectionLost(Throwable throwable) {
                Log.w("mqtt", "Connection Lost");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                Log.w("mqtt", message.toString());
                String payload = message.toString();
                Gson gson = new Gson();
                // Each payload is read as DeviceState JSON, and its state replaces the shared
                // status before the redraw and save.
                statusResponse = gson.fromJson(payload, DeviceState.class);
                status = statusResponse.getState();

                updateStatus(status);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                Log.w("mqtt", "Delivery Complete");
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.w("mqtt", "Connect Complete");
            }
        });

    }

    /**
     * Only open and close have pressed images; for any other status the current image stays until
     * updateStatus redraws it.
     */
    private void updateButtonImage(String status) {
        switch (status) {

            case "open":
                barrierButton.setImageResource(R.drawable.barrier_open_pressed);
                break;

            case "close":
                barrierButton.setImageResource(R.drawable.barrier_closed_pressed);
                break;

            default:
                break;

        }
    }

    /**
     * The default branch covers "disconnected" and any unknown string; for example, "unknown"
     * shows the disconnected image.
     */
    private void updateStatus(String status) {

        switch (status) {

            case "open":
                barrierButton.setImageResource(R.drawable.barrier_open);
                break;

            case "close":
                barrierButton.setImageResource(R.drawable.barrier_closed);
                break;

            case "opening":
            case "closing":
                barrierButton.setImageResource(R.drawable.spin_animation);
                // The cast expects the spin_animation resource to inflate to an AnimationDrawable,
                // and the animation is started right away.
                spinAnimation = (AnimationDrawable) barrierButton.getDrawable();
                spinAnimation.start();
                break;

            case "out-of-service":
                barrierButton.setImageResource(R.drawable.barrier_out_of_service);
                break;

            default:
                barrierButton.setImageResource(R.drawable.barrier_disconnected);
                break;

        }

        // The same state is written to both gates, so the config needs at least two gates; then
        // the whole config is saved.
        gates.get(0).setState(status);
        gates.get(1).setState(status);
        saveConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_barrier_one, container, false);
        barrierButton = v.findViewById(R.id.imageButton_barrierOne);
        gateNameView = v.findViewById(R.id.textView_gate_name);
        gateAddressView = v.findViewById(R.id.textView_gate_address);

        // An empty "Info" value means no gate is set up: the view is returned without MQTT or a
        // click handler.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String info = prefs.getString("Info", "");// "" is the default value.

        if (!info.equalsIgnoreCase(""))
        {
            gateConfig = gson.fromJson(info, BarrierList.class);
            gates = gateConfig.getBarriers();
            // Gate 0 supplies the display and the BLE and SMS details, while the click handler
            // takes the MQTT topic from gate 1.
            status = gates.get(0).getState();
            gateNameView.setText(gates.get(0).getName());
            gateAddressView.setText(gates.get(0).getSite());
            deviceName = gates.get(0).getBluetoothAddress();
            password = gates.get(0).getDeviceId();
            phoneNumber = gates.get(0).getGsmNumber();

            //update UI
            updateStatus(status);

            // MQTT Client
            connectMqtt(gates, prefs.getString("phoneNumber", "DEFAULT"), prefs.getString("password", "DEFAULT"));

            /**
             * Barrier open/close button
             */

            barrierButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Each press starts from a clean scan state and a new session, so no nonce or
                    // registered flag carries over from an earlier attempt.
                    scanState = 0;
                    session = new BleProtocol(prefs.getString("phoneNumber", "DEFAULT"), password);
                    sendCommand(gates.get(1).getTopic(), status, prefs.getString("phoneNumber", "DEFAULT"));
                }
            });
        }

        return v;
    }

    /**
     * Any request code is handled the same way: RESULT_OK starts the BLE scan, and anything else
     * offers SMS.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            startBleScan(deviceName,"SET");
        } else {
            showSmsDialog(phoneNumber);
        }
    }

    /**
     * Does nothing when there is no connection. Dropping the session makes late notifications be
     * ignored; closing and nulling the gatt field happen later in onConnectionStateChange.
     */
    public void disconnectGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        session = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_home));
    }

    /**
     * Offers five choices. Choice 0 opens the dialer, choices 1 to 3 open the SMS app with "open",
     * "close" or "get" prefilled for the user to send, and choice 4 does nothing.
     */
    public void showSmsDialog(final String phone){

        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.SEND_SMS},
                1);

        // The order of these strings must match the case numbers in the click handler below.
        final String[] smsChoice = new String[]{getResources().getString(R.string.text_sms_choice_0), getResources().getString(R.string.text_sms_choice_1), getResources().getString(R.string.text_sms_choice_2), getResources().getString(R.string.text_sms_choice_3), getResources().getString(R.string.text_sms_choice_4)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_sms_title));
        builder.setItems(smsChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone));
                switch (which) {
                    case 0:
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                        startActivity(dialIntent);
                        break;
                    case 1:
                        smsIntent.putExtra("sms_body", "open");
                        startActivity(smsIntent);
                        break;
                    case 2:
                        smsIntent.putExtra("sms_body", "close");
                        startActivity(smsIntent);
                        break;
                    case 3:
                        smsIntent.putExtra("sms_body", "get");
                        startActivity(smsIntent);
                        break;
                    case 4:

                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();

        // Redrawing from the stored status replaces the pressed image set by sendCommand; it also
        // saves the config again.
        updateStatus(status);

    }

    /**
     * The current gates list is put back into the config and written under "Info", the same key
     * onCreateView reads; apply stores it asynchronously.
     */
    public void saveConfig() {
        SharedPreferences.Editor editor = prefs.edit();
        gateConfig.setBarriers(gates);
        Gson gson = new Gson();
        editor.putString("Info", gson.toJson(gateConfig));
        editor.apply();
    }
}
