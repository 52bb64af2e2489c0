/*
 * Drives a two-gate barrier screen: each gate's name, site, status and link details load from a
 * JSON list saved in preferences, and status changes are written back there. A button press tries
 * three routes in order: an MQTT publish when the broker is connected, then a Bluetooth LE scan
 * and GATT exchange when the gate has a stored device name, then a dialog offering a phone call or
 * SMS. Updates from MQTT and from the GATT exchange feed into updateStatus, which redraws the
 * button and saves the list. The field selectedIndex is shared by all callbacks and picks the gate
 * they act on.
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

public class BarrierFragment2 extends Fragment {

    /**
     * Sets the size of every per-gate array below; slots 0 and 1 are the two buttons on this
     * screen.
     */
    int gateCount = 2;
    AnimationDrawable spinAnimation;
    TextView[] nameViews = new TextView[gateCount];
    TextView[] addressViews = new TextView[gateCount];
    ImageButton[] buttons = new ImageButton[gateCount];
    /**
     * Holds each gate's last known state string, which is also handed to sendCommand as its
     * gateAction when the button is pressed.
     */
    String[] statuses = new String[gateCount];
    /**
     * Despite the name, holds each gate's deviceId; it is published over MQTT, passed to
     * BleProtocol and matched against the deviceId of incoming MQTT status messages.
     */
    String[] passwords = new String[gateCount];
    /**
     * Set by the click listeners before any command starts, then read by the scan timeout, GATT
     * callbacks and SMS dialog to find the gate they serve.
     */
    int selectedIndex;
    SharedPreferences prefs;
    List<Barrier> gates;
    MqttConnection mqttClient;
    BarrierList gateConfig;

    DeviceState statusMessage;

    private Handler handler;

    // Bluetooth
    private static final UUID SERVICE_UUID = UUID.fromString("36af786b-4d9c-4c70-b76f-e854440c8f01");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("fffe0002-86eb-4a47-b966-9448c2108a25");
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGatt gatt;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    BleProtocol protocol;
    /**
     * A 0/1 flag that the click listeners reset; the scan receiver sets it to 1 on the first name
     * match, so later matches and the timeout's SMS fallback are both skipped.
     */
    private int deviceFound;
    String[] deviceNames = new String[gateCount];
    String[] phoneNumbers = new String[gateCount];

    /**
     * Shows the pressed variant of the open or closed icon as immediate feedback; any other state
     * string leaves the icon unchanged until updateStatus redraws it.
     */
    private void updateButtonIcon(String gateAction, int selectedIndex) {
        switch (gateAction) {
            // Garaj kapısının açık olma durumu gösterilir
            case "open":
                buttons[selectedIndex].setImageResource(R.drawable.barrier_open_pressed);
                break;
            // Garaj kapısının kapalı olma durumu gösterilir
            case "close":
                buttons[selectedIndex].setImageResource(R.drawable.barrier_closed_pressed);
                break;
        }
    }

    /**
     * Runs one Bluetooth attempt: classic discovery is started, a receiver connects over LE to the
     * first device whose advertised name equals deviceName, and a GATT callback carries out the
     * register, status and set exchange. After five seconds discovery is cancelled, the receiver
     * is removed, and the SMS dialog appears if nothing matched.
     */
    private void startScan(final String deviceName, final String requestType) {
        Log.d("BLE", "LOOKING FOR:"+deviceName);
        // A new Handler per scan; it is built on the calling thread, which is the UI thread when
        // this is reached from a click or onActivityResult.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.cancelDiscovery();
                if(deviceFound == 0)
                showSmsDialog(phoneNumbers[selectedIndex]);

            }
        }, 5000);

        // Marks that a set command is pending, so the first STATUS reply triggers SetOpen or
        // SetClose instead of only ending the link.
        if(requestType.equals("SET")) protocol.setRegistered(true);

        // Handles notifications in this order: REGISTER unauthorized carries a nonce and gets
        // RegisterAnswer; REGISTER success gets Get; STATUS updates the icon and then either sends
        // the pending set or ends the link once the gate is settled open or closed.
        final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                final byte[] chunk = characteristic.getValue();
                Log.d("BLE device", "onCharacteristicChanged: " + characteristic.getUuid());

                // Messages can span several notifications, so parsing waits until receiveChunk
                // returns true. A notification after disconnectGatt dropped the protocol is ignored.
                if (protocol != null && protocol.receiveChunk(chunk)) {
                    Log.i("BLE device", "Reading messages");
                    String msg = protocol.parseMessage();
                    Log.v("BLE device", "MESAJ: " + msg);
                    // An empty assembled message ends the link and falls back to the SMS dialog, which
                    // is built on the UI thread, not on the GATT callback's.
                    if(msg.isEmpty()) {
                        Log.v("BLE device", "BOŞ MESAJ");
                        disconnectGatt(BarrierFragment2.this.gatt);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSmsDialog(phoneNumbers[selectedIndex]);
                            }
                        });
                    }
                    else
                        {
                            JSONObject json;
                            try {
                                json = new JSONObject(msg);
                                Log.v("BLE device", "JSON " + json);

                                // Check if message is related to registration process
                                if (json.getString("message").equals("REGISTER")) {

                                    // Send registration info
                                    if (json.getString("status").equals("unauthorized")) {
                                        // The nonce is stored in the protocol before building
                                        // RegisterAnswer, because that reply is built from it.
                                        String nonce = json.getString("nonce");
                                        protocol.setNonce(nonce);
                                        Log.d("BLE device", "Nonce:" + nonce);
                                        BarrierFragment2.this.characteristic.setValue(protocol.buildMessage("RegisterAnswer"));
                                        gatt.writeCharacteristic(BarrierFragment2.this.characteristic);
                                    }
                                    // Ask for device status
                                    else if (json.getString("status").equals("success")) {
                                        // Registration done, so the device is asked for its
                                        // current state; the STATUS reply drives the rest.
                                        BarrierFragment2.this.characteristic.setValue(protocol.buildMessage("Get"));
                                        gatt.writeCharacteristic(BarrierFragment2.this.characteristic);
                                    }
                                }

                                else if (json.getString("message").equals("STATUS")) {

                                    // The state is stored here on the callback thread, but the
                                    // redraw is posted to the UI thread because updateStatus
                                    // touches views.
                                    statuses[selectedIndex] = json.getString("status");
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateStatus(statuses[selectedIndex], selectedIndex);
                                        }
                                    });
                                    // The command toggles the gate: for example a reported
                                    // "closing" sends SetOpen, while "open" or "opening" sends
                                    // SetClose.
                                    if (protocol.getRegistered()) {
                                        if (json.getString("status").equals("close") || json.getString("status").equals("closing")) {
                                            BarrierFragment2.this.characteristic.setValue(protocol.buildMessage("SetOpen"));
                                            BarrierFragment2.this.gatt.writeCharacteristic(BarrierFragment2.this.characteristic);
                                        } else {
                                            BarrierFragment2.this.characteristic.setValue(protocol.buildMessage("SetClose"));
                                            BarrierFragment2.this.gatt.writeCharacteristic(BarrierFragment2.this.characteristic);
                                        }
                                        // Clearing the flag makes later STATUS notifications
                                        // follow the wait-and-disconnect branch instead of sending
                                        // another set.
                                        protocol.setRegistered(false);
                                    } else
                                        // Kapı komutu gerçekleşene kadar bekle, sonrasında gatt'ı kapat
                                        if (json.getString("status").equals("close") || json.getString("status").equals("open")) {
                                        // Intermediate states such as "opening" keep the link up,
                                        // so further STATUS notifications keep arriving until the
                                        // gate reports a final state.
                                        disconnectGatt(BarrierFragment2.this.gatt);
                                    }
                                }
                            } catch (JSONException | NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        }

                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.v("BLE device", "onCharacteristicRead: " + status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.v("BLE device", "onCharacteristicWrite: " + status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Service discovery must finish before the characteristic can be looked up, so it
                // is started as soon as the link is up.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("BLE device", gatt.getDevice() + ": Connected.. ");
                    gatt.discoverServices();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("BLE device", gatt.getDevice() + ": Disconnected.. ");
                    // Closing and nulling the field frees the GATT client; disconnectGatt only
                    // calls disconnect, so this is where the handle is released.
                    BarrierFragment2.this.gatt.close();
                    BarrierFragment2.this.gatt = null;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                // Any failure of the discovery falls back to SMS.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    for (int i = 0; i < gatt.getServices().size(); i++) {
                        Log.d("BLE device", "Discovered uuid::" + gatt.getServices().get(i).getUuid());
                    }
                    // Notifications are turned on before the first write so the device's REGISTER
                    // reply reaches onCharacteristicChanged.
                    characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_UUID);
                    gatt.setCharacteristicNotification(characteristic, true);

                    try {
                        characteristic.setValue(protocol.buildMessage("Register"));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }

                    // Writing the Register message starts the exchange handled in
                    // onCharacteristicChanged.
                    gatt.writeCharacteristic(characteristic);
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSmsDialog(phoneNumbers[selectedIndex]);
                        }
                    });
                }
            }
        };


        // Create a BroadcastReceiver for ACTION_FOUND
        final BroadcastReceiver receiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("BLE Device", action);

                // Only ACTION_FOUND is registered for, and each found device is checked against
                // the wanted name in turn.
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {

                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String bleDeviceName = bluetoothDevice.getName();
                    Log.i("BLE Device Name: ", "Searching: " + deviceName);
                    Log.i("BLE Device Name: ", "Found: " + bleDeviceName);

                    if (deviceName.equals(bleDeviceName))
                        if(deviceFound == 0) {
                            // Set before connecting so a second match arriving during the same
                            // scan does not open another GATT link.
                            deviceFound = 1;
                            Log.i("BLE Device Name: ", "Matched: " + bleDeviceName);
                            gatt = bluetoothDevice.connectGatt(null, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                            // Stop discover nearby BLE-enabled devices.
                            bluetoothAdapter.cancelDiscovery();
                        }
                }

            }
        };

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The activity is captured once so the delayed unregister uses the same instance the
        // receiver was registered with.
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
     * Picks the route for the pressed gate: MQTT when connected and the gate is not
     * "disconnected", otherwise Bluetooth when a device name is stored, otherwise SMS.
     */
    private void sendCommand(String topic, String gateAction, String phoneNumber) {

        updateButtonIcon(gateAction, selectedIndex);
        // True when the current state is "close" or "closing", matching the Bluetooth branch that
        // sends SetOpen for those states.
        boolean command = false;
        if (gateAction.equals("close") || gateAction.equals("closing")){
                command = true;
            }

        // If the broker connection exists, send an MQTT message
        if (mqttClient.isConnected() && !gateAction.equals("disconnected"))
            try {
                mqttClient.publishState(topic, passwords[selectedIndex], command, phoneNumber);
            } catch (MqttException e) {
                // A failed publish offers SMS instead.
                e.printStackTrace();
                showSmsDialog(phoneNumbers[selectedIndex]);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        else if (!deviceNames[selectedIndex].isEmpty() && bluetoothAdapter != null) {
            // Location permission is asked for before discovery; if Bluetooth is off, the enable
            // prompt's result comes back in onActivityResult, which starts the scan there.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 0);
            }
            else startScan(deviceNames[selectedIndex], "SET");
        }
        else showSmsDialog(phoneNumbers[selectedIndex]);
    }

    /**
     * Creates the MQTT connection for all gate entries and sets a callback that turns incoming
     * JSON status messages into icon updates.
     */
    private void connectMqtt(List<Barrier> gates, String username, String password) {
        {
            mqttClient = new MqttConnection(getActivity().getApplicationContext(), gates, username, password);
            mqttClient.setCallback(new MqttCallbackExtended() {

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) {
                    Log.w("mqtt", mqttMessage.toString());
                    String msg = mqttMessage.toString();
                    Gson gson = new Gson();
                    // Each payload is parsed as a DeviceState; its deviceId picks which gate slot
                    // it belongs to.
                    statusMessage = gson.fromJson(msg, DeviceState.class);

                    for (int i = 0; i < gateCount; i++) {

                        String deviceId = statusMessage.getDeviceId();
                        // A message updates every slot whose stored deviceId equals its own; a
                        // message matching no slot changes nothing.
                        if(passwords[i].equals(deviceId)) {
                            statuses[i] = statusMessage.getState();
                            updateStatus(statuses[i], i);
                        }

                    }
                }


                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    Log.w("mqtt", "Delivery Complete");
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Log.w("mqtt", "Connection Lost");
                }

                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                }
            });

        }
    }

    /**
     * Maps a state string to a code from 0 to 5, or -1 for anything unknown, draws the matching
     * icon, then copies the string into that gate's saved entries and persists the list.
     */
    private void updateStatus(String gateAction, int selectedIndex) {
        int newState;

        switch (gateAction) {
            case "open":
                newState = 0;
                break;
            case "close":
                newState = 1;
                break;
            case "opening":
                newState = 2;
                break;
            case "closing":
                newState = 3;
                break;
            case "out-of-service":
                newState = 4;
                break;
            case "disconnected":
                newState = 5;
                break;
            default:
                newState = -1;
        }

        // Codes 2 and 3 share the looping spin animation; code 5 and unknown strings both show the
        // disconnected icon.
        switch (newState) {
            // Garaj kapısının açık olma durumu gösterilir
            case 0:
                buttons[selectedIndex].setImageResource(R.drawable.barrier_open);
                break;
            // Garaj kapısının kapalı olma durumu gösterilir
            case 1:
                buttons[selectedIndex].setImageResource(R.drawable.barrier_closed);
                break;
            // Garaj kapısının açılıyor olma durumu gösterilir
            case 2:
                // Show the spinning image on the button
                buttons[selectedIndex].setImageResource(R.drawable.spin_animation);

                // Get the drawable, which has been compiled to an AnimationDrawable object.
                spinAnimation = (AnimationDrawable) buttons[selectedIndex].getDrawable();
                // Start the animation (looped playback by default).
                spinAnimation.start();
                break;
            // Garaj kapısının kapanıyor olma durumu gösterilir
            case 3:
                // Show the spinning image on the button
                buttons[selectedIndex].setImageResource(R.drawable.spin_animation);

                // Get the drawable, which has been compiled to an AnimationDrawable object.
                spinAnimation = (AnimationDrawable) buttons[selectedIndex].getDrawable();
                // Start the animation (looped playback by default).
                spinAnimation.start();
                break;
            // Kapının servis dışı olduğu durumu gösterilir
            case 4:
                buttons[selectedIndex].setImageResource(R.drawable.barrier_out_of_service);
                break;
            case 5:
                buttons[selectedIndex].setImageResource(R.drawable.barrier_disconnected);
                break;
            default:
                buttons[selectedIndex].setImageResource(R.drawable.barrier_disconnected);
        }

        // Save status info to shared config
        if (selectedIndex == 0) {
            // Each gate has two list entries: slot 0 owns entries 0 and 1 and slot 1 owns entries
            // 2 and 3, so for example "closing" on slot 1 is written to entries 2 and 3.
            gates.get(0).setState(gateAction);
            gates.get(1).setState(gateAction);
        } else if (selectedIndex == 1) {
            gates.get(2).setState(gateAction);
            gates.get(3).setState(gateAction);
        }
        // Every status change is saved at once, so the next onCreateView starts from the last
        // known state.
        saveGates();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound first because updateStatus, called in the loop below, draws into the
        // buttons.
        View rootView = inflater.inflate(R.layout.fragment_barrier_two, container, false);
        buttons[0] = rootView.findViewById(R.id.imageButton_barrierTwo_1);
        buttons[1] = rootView.findViewById(R.id.imageButton_barrierTwo_2);

        nameViews[0] = rootView.findViewById(R.id.textView_gate_name_21);
        nameViews[1] = rootView.findViewById(R.id.textView_gate_name_22);

        addressViews[0] = rootView.findViewById(R.id.textView_gate_address_21);
        addressViews[1] = rootView.findViewById(R.id.textView_gate_address_22);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();

        // With no saved "Info" list, the screen shows only the layout: no MQTT connection is made
        // and the buttons get no listeners.
        String gatesString = prefs.getString("Info", "");
        if (!gatesString.equalsIgnoreCase("")) {
            // The parsed wrapper is kept in gateConfig so saveGates can write the edited list back
            // into it.
            gateConfig = gson.fromJson(gatesString, BarrierList.class);
            gates = gateConfig.getBarriers();
            for (int i = 0; i < gateCount; i++) {
                // Slot i reads list entry i + i, the first of its two entries: slot 0 uses entry 0
                // and slot 1 uses entry 2.
                statuses[i] = gates.get(i + i).getState();
                nameViews[i].setText(gates.get(i + i).getName());
                addressViews[i].setText(gates.get(i + i).getSite());
                deviceNames[i] = gates.get(i + i).getBluetoothAddress();
                passwords[i] = gates.get(i + i).getDeviceId();
                phoneNumbers[i] = gates.get(i + i).getGsmNumber();
                updateStatus(statuses[i], i);
            }
            // The saved phone number and password serve as the broker credentials, with "DEFAULT"
            // when either key is missing.
            connectMqtt(gates,
                    prefs.getString("phoneNumber", "DEFAULT"),
                    prefs.getString("password", "DEFAULT"));


            buttons[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press resets the match flag and builds a new BleProtocol, so no state
                    // from an earlier attempt carries over.
                    deviceFound = 0;
                    selectedIndex = 0;
                    protocol = new BleProtocol(prefs.getString("phoneNumber", "DEFAULT"), passwords[selectedIndex]);
                    // The MQTT topic comes from the second entry of the gate's pair, entry 1 here
                    // and entry 3 for the other button.
                    sendCommand(gates.get(1).getTopic(), statuses[selectedIndex], prefs.getString("phoneNumber", "DEFAULT"));
                }
            });
            buttons[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceFound = 0;
                    selectedIndex = 1;
                    protocol = new BleProtocol(prefs.getString("phoneNumber", "DEFAULT"), passwords[selectedIndex]);
                    sendCommand(gates.get(3).getTopic(), statuses[selectedIndex], prefs.getString("phoneNumber", "DEFAULT"));
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code lands here; after the Bluetooth enable prompt, OK starts the scan for
        // the selected gate and any other result offers SMS instead.
        if (resultCode == Activity.RESULT_OK) {
            startScan(deviceNames[selectedIndex], "SET");
        } else {
            showSmsDialog(phoneNumbers[selectedIndex]);
        }
    }

    /**
     * Asks the GATT link to drop; the handle is released later, when onConnectionStateChange sees
     * the disconnected state.
     */
    public void disconnectGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        protocol = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_home));
    }

    public void showSmsDialog(final String phoneNumber) {
        // SEND_SMS permission is asked for each time the dialog opens; the request does not block,
        // so the dialog is shown at once.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 1);
        String[] choices = new String[]{getResources().getString(R.string.text_sms_choice_0), getResources().getString(R.string.text_sms_choice_1), getResources().getString(R.string.text_sms_choice_2), getResources().getString(R.string.text_sms_choice_3), getResources().getString(R.string.text_sms_choice_4)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_sms_title));
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Choices 1 to 3 reuse this sms: intent with the body "open", "close" or "get";
                // choice 0 replaces it with a dial intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                switch (which) {
                    case 0:
                        intent = new Intent(Intent.ACTION_DIAL,
                                Uri.fromParts("tel", phoneNumber, null));
                        break;
                    case 1:
                        intent.putExtra("sms_body", "open");
                        break;
                    case 2:
                        intent.putExtra("sms_body", "close");
                        break;
                    case 3:
                        intent.putExtra("sms_body", "get");
                        break;
                    default:
                        // The fifth choice starts nothing and just closes the dialog.
                        return;
                }
                startActivity(intent);
            }
        });
        builder.show();
        // Replaces the pressed icon set by updateButtonIcon with the icon for the gate's stored
        // state.
        updateStatus(statuses[selectedIndex], selectedIndex);
    }

    /**
     * Writes the edited gate list back into gateConfig and saves it under "Info"; it relies on
     * gateConfig having been loaded in onCreateView.
     */
    public void saveGates() {
        SharedPreferences.Editor editor = prefs.edit();
        gateConfig.setBarriers(gates);
        Gson gson = new Gson();
        String jsonData = gson.toJson(gateConfig);

        editor.putString("Info", jsonData);
        // The write is queued in the background, so the call returns before the data reaches
        // storage.
        editor.apply();
    }

}
