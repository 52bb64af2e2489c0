/*
 * Shows the stored barriers in a list and sends an open or close command when one is tapped. The
 * command goes over MQTT when the client is connected, otherwise through a Bluetooth LE scan and
 * GATT exchange, and otherwise through an SMS or call dialog. onCreateView reads the barrier list
 * as JSON from shared preferences and splits it into pairs: even entries are shown in the adapter
 * and odd entries feed the command. Status from MQTT or from the BLE link goes through
 * updateStatus, which writes both halves of the pair and saves the list back. The tap handler, the
 * scan receiver, the GATT callback and the delayed runnables share selectedIndex, matched,
 * protocol, gatt and characteristic.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class BarrierListFragment extends Fragment {

    RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    SharedPreferences preferences;

    /**
     * Barrier list read from the "Info" preference; saveSettings writes entries back into it and
     * stores it under the same key.
     */
    BarrierList store;
    /**
     * Flat stored list, where pair i sits at indexes 2i and 2i+1; updateStatus relies on that
     * layout.
     */
    List<Barrier> entries = new ArrayList<>();
    List<Barrier> secondaryEntries = new ArrayList<>();
    List<Barrier> primaryEntries = new ArrayList<>();
    /**
     * Pair index of the last tapped row, read by every fallback path and by the GATT and dialog
     * callbacks.
     */
    int selectedIndex;
    /**
     * Number of pairs, half the stored entry count; for example six stored entries give 3.
     */
    int count;
    /**
     * Arrays indexed by pair number and filled from each pair's even entry in onCreateView.
     */
    String [] statuses;
    String [] deviceNames;
    /**
     * passwords[i] is the even entry's device id, passed to BleProtocol and to the MQTT publish.
     */
    String [] passwords;
    String[] smsNumbers;

    /**
     * Last status payload parsed from MQTT.
     */
    DeviceState statusMessage;

    /**
     * Null on a device without Bluetooth, which is why sendCommand checks it before the BLE path.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private BluetoothGatt gatt;

    /**
     * Service and characteristic used for the whole BLE exchange: requests are written to the
     * characteristic and replies arrive as its notifications.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("36af786b-4d9c-4c70-b76f-e854440c8f01");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("fffe0002-86eb-4a47-b966-9448c2108a25");
    private BluetoothGattCharacteristic characteristic;

    MqttConnection mqttClient;
    BleProtocol protocol;
    private Handler handler;




    /**
     * The adapter is built before preferences is assigned; the listener reads preferences only on
     * a tap, by which time it is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_barrier_list, container, false);
        recyclerView = v.findViewById(R.id.barrierListRecyclerView);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

                adapter = new BarrierAdapter(primaryEntries, new OnResultListener() {
            @Override
            public void onResult(int position) {
                // Clearing matched lets the next scan connect to a device again.
                matched = 0;
                // A tapped row is marked pressed only from open or close; any other state is left
                // as it is.
                if(primaryEntries.get(position).getState().equals("open")){
                    primaryEntries.get(position).setState("pressedopen");
                }else if(primaryEntries.get(position).getState().equals("close")){
                    primaryEntries.get(position).setState("pressedclose");
                }
                adapter.notifyDataSetChanged();
                selectedIndex = position;
                // A fresh protocol is made for each tap from the stored phone number ("DEFAULT" if
                // none) and the pair's device id.
                protocol = new BleProtocol(preferences.getString("phoneNumber","DEFAULT"), passwords[position]);
                // The command uses the secondary entry of the pair, which holds the topic and the
                // state from before the press.
                sendCommand(secondaryEntries.get(position).getTopic(), secondaryEntries.get(position).getState(),preferences.getString("phoneNumber","DEFAULT"));

            }
        });
        recyclerView.setAdapter(adapter);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Gson gson = new Gson();
        // An empty string means nothing is stored; the lists then stay empty and MQTT is never
        // started.
        String json = preferences.getString("Info","");

        if (!json.equalsIgnoreCase("")) {
            store = gson.fromJson(json,BarrierList.class);
            entries.clear();
            primaryEntries.clear();
            secondaryEntries.clear();
            entries.addAll(store.getBarriers());
            // Each pair holds two entries, so the per-pair arrays get half the list's length.
            count = entries.size()/2;
            statuses = new String[count];
            deviceNames = new String[count];
            passwords = new String[count];
            smsNumbers = new String[count];
            int counter = 0;
            // Even entries are the primary items, odd entries the secondary ones
            for(int i = 0; i<entries.size(); i++){
                if(i%2==0){
                    primaryEntries.add(entries.get(i));
                    statuses[counter] = entries.get(i).getState();
                    deviceNames[counter] = entries.get(i).getBluetoothAddress();
                    passwords[counter] = entries.get(i).getDeviceId();
                    smsNumbers[counter] = entries.get(i).getGsmNumber();
                    counter++;
                }else {
                    secondaryEntries.add(entries.get(i));
                }
            }
            adapter.notifyDataSetChanged();
            // The MQTT connection is given the full list of entries, both halves of every pair.
            startMqtt(entries,preferences.getString("phoneNumber","DEFAULT"),preferences.getString("password","DEFAULT"));
        }

        return v;
    }

    /**
     * Status messages arrive as DeviceState JSON and are matched to a barrier by device id.
     */
    private void startMqtt(List<Barrier> entries,String phoneNumber, String password){
        mqttClient = new MqttConnection(getActivity().getApplicationContext(),entries,phoneNumber,password);
        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.w("mqtt", "Connection Lost");

            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.w("mqtt", message.toString());

                String payload = message.toString();
                Gson gson = new Gson();
                // The payload must be DeviceState JSON; its device id selects the barrier and its
                // state becomes that barrier's status.
                statusMessage = gson.fromJson(payload, DeviceState.class);

                // Barriers are matched by device id, so two barriers with the same device id are
                // told apart only by order.
                for(int i = 0; i< count; i++){
                    if(primaryEntries.get(i).getDeviceId().equals(statusMessage.getDeviceId())){
                        statuses[i] = statusMessage.getState();
                        updateStatus(statuses[i],i);
                        // Setting i to count ends the loop, so only the first barrier whose
                        // device id matches takes the new status.
                        i = count;
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.w("mqtt", "Delivery Complete");
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {

            }
        });
    }

    /**
     * Handles the result of the Bluetooth-enable request from sendCommand: if the user turned
     * Bluetooth on, the scan starts; any other result offers SMS.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            connectToDevice(deviceNames[selectedIndex],"SET");
        } else {
            showSmsDialog(smsNumbers[selectedIndex]);
        }
    }

    /**
     * 0 until the scan receiver connects to a matching device; the 5-second timeout reads it to
     * decide whether to fall back to SMS.
     */
    private int matched;
    /**
     * Sets status on both halves of pair i, refreshes the list and saves it. The split lists hold
     * the same objects as entries, so the later calls repeat the same writes.
     */
    private void updateStatus(String status, int i){
        entries.get(i*2).setState(status);
        entries.get((i*2)+1).setState(status);
        primaryEntries.get(i).setState(status);
        secondaryEntries.get(i).setState(status);
        adapter.notifyDataSetChanged();
        saveSettings();
    }


    /**
     * Scans for a device whose name equals deviceName and, on a match, opens a GATT link. The link
     * sends Register and answers an unauthorized reply with RegisterAnswer built from the nonce.
     * After success it sends Get, and the STATUS reply updates the row. When the flag set here is
     * on, one SetOpen or SetClose follows and the flag is cleared.
     */
    private void connectToDevice(final String deviceName, String type) {
        Log.d("BLE", "LOOKING FOR:" + deviceName);
        // A new handler per call carries both 5-second tasks, the scan timeout and the receiver
        // removal.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.cancelDiscovery();
                // The scan stops after 5 seconds either way, and SMS is offered only if no device
                // matched in that time.
                if (matched == 0)
                    showSmsDialog(smsNumbers[selectedIndex]);
            }
        },5000);


        // Every call shown passes "SET", so after the first STATUS reply one open or close command
        // is written.
        if (type.equals("SET"))
            protocol.setRegistered(true);
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("BLE device", gatt.getDevice() + ": Connected.. ");
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("BLE device", gatt.getDevice() + ": Disconnected.. ");
                    // The fragment's own gatt field is closed and cleared, so a later
                    // disconnectGatt call finds null and returns.
                    BarrierListFragment.this.gatt.close();
                    BarrierListFragment.this.gatt = null;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    for (int i = 0; i < gatt.getServices().size(); i++) {
                        Log.d("BLE device", "Discovered uuid::" + gatt.getServices().get(i).getUuid());
                    }
                    characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_UUID);
                    // Notifications must be enabled for replies to reach onCharacteristicChanged.
                    gatt.setCharacteristicNotification(characteristic, true);
                    try {
                        // Register is the first message of the handshake; the rest is driven by
                        // the device's replies.
                        characteristic.setValue(protocol.buildMessage("Register"));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    gatt.writeCharacteristic(characteristic);
                } else {

                    // When service discovery fails the command goes by SMS instead, from the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSmsDialog(smsNumbers[selectedIndex]);
                        }
                    });
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
                Log.v("BLE device", "onCharacteristicRead: " + status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {
                Log.v("BLE device", "onCharacteristicWrite: " + status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();

                Log.d("BLE device", "onCharacteristicChanged: " + characteristic.getUuid());

                // A reply can span several notifications; only when receiveChunk reports true is
                // the assembled message parsed. One after disconnectGatt dropped the protocol is
                // ignored.
                if (protocol != null && protocol.receiveChunk(data)) {

                    Log.i("BLE device", "Reading messages");
                    String message = protocol.parseMessage();
                    Log.v("BLE device", "MESAJ: " + message);
                    JSONObject msg;
                    if (message.isEmpty()) {
                        Log.v("BLE device", "BOŞ MESAJ");
                        // The link ends, and the SMS dialog is built on the UI thread.
                        disconnectGatt(BarrierListFragment.this.gatt);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSmsDialog(smsNumbers[selectedIndex]);
                            }
                        });
                    } else {
                        try {
                            msg = new JSONObject(message);
                            Log.v("BLE device", "JSON " + msg);
                            // An unauthorized REGISTER reply carries a nonce, which must be stored
                            // in the protocol before RegisterAnswer is built from it.
                            if (msg.getString("message").equals("REGISTER")) {
                                if (msg.getString("status").equals("unauthorized")) {
                                    String nonce = msg.getString("nonce");
                                    protocol.setNonce(nonce);
                                    Log.d("BLE device", "Nonce:" + nonce);
                                    BarrierListFragment.this.characteristic.setValue(protocol.buildMessage("RegisterAnswer"));
                                    gatt.writeCharacteristic(BarrierListFragment.this.characteristic);
                                } else if (msg.getString("status").equals("success")) {
                                    // After a successful registration the current status is
                                    // requested with Get.
                                    BarrierListFragment.this.characteristic.setValue(protocol.buildMessage("Get"));
                                    gatt.writeCharacteristic(BarrierListFragment.this.characteristic);
                                }
                            } else if (msg.getString("message").equals("STATUS")) {
                                // The status is stored here on the callback thread; the row update
                                // and save run on the UI thread.
                                statuses[selectedIndex] = msg.getString("status");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStatus(statuses[selectedIndex],selectedIndex);
                                    }
                                });
                                // Same mapping as sendCommand: close or closing sends SetOpen,
                                // anything else SetClose. Clearing the flag makes the next STATUS
                                // reply end the link instead of sending another command.
                                if (protocol.getRegistered()) {
                                    if (msg.getString("status").equals("close") || msg.getString("status").equals("closing")) {
                                        BarrierListFragment.this.characteristic.setValue(protocol.buildMessage("SetOpen"));
                                        BarrierListFragment.this.gatt.writeCharacteristic(BarrierListFragment.this.characteristic);
                                    } else {
                                        BarrierListFragment.this.characteristic.setValue(protocol.buildMessage("SetClose"));
                                        BarrierListFragment.this.gatt.writeCharacteristic(BarrierListFragment.this.characteristic);
                                    }
                                    protocol.setRegistered(false);
                                } else {
                                    // Only a final open or close ends the link; other states, such
                                    // as closing, keep it open for further notifications.
                                    if (msg.getString("status").equals("close") || msg.getString("status").equals("open")) {
                                        disconnectGatt(BarrierListFragment.this.gatt);
                                    }
                                }
                            }


                        } catch (JSONException | NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // Listens for scan results during this call's discovery and connects only the first device
        // whose advertised name equals deviceName.
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();


                Log.d("BLE Device", action);

                if (action.equals(BluetoothDevice.ACTION_FOUND)) {

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The advertised name may be null, and equals then returns false.
                    String deviceDiscoveredName = device.getName();

                    Log.i("BLE Device Name: ", "Searching: " + deviceName);
                    Log.i("BLE Device Name: ", "Found: " + deviceDiscoveredName);

                    if (deviceName.equals(deviceDiscoveredName)) {
                        // Setting matched here stops later results from opening a second link and
                        // stops the timeout from showing the SMS dialog.
                        if (matched == 0) {
                            matched = 1;
                            Log.i("BLE Device Name: ", "Matched: " + deviceDiscoveredName);
                            // Connects directly over LE transport; the callback above drives the
                            // exchange.
                            gatt = device.connectGatt(null, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                            bluetoothAdapter.cancelDiscovery();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        final Activity activity = getActivity();
        // Registered on the activity held in a final local, so the delayed removal uses the same
        // activity.
        activity.registerReceiver(mReceiver, filter);
        bluetoothAdapter.startDiscovery();
        // The receiver goes when the scan's five seconds are up.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.unregisterReceiver(mReceiver);
            }
        },5000);

    }


    /**
     * Starts the disconnect and drops the protocol so that late notifications are ignored; the
     * gatt is closed in the STATE_DISCONNECTED callback.
     */
    public void disconnectGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }

        gatt.disconnect();
        protocol = null;
    }

    /**
     * Chooses the channel for a command. MQTT is used when connected and the status is not
     * "disconnected". Otherwise BLE is used if the pair has a device name and the phone has an
     * adapter, and otherwise SMS is offered. For example, status "closing" gives open = true.
     */
    private void sendCommand(String topic, String status,String phoneNumber) {
        boolean open;
        // Close or closing is sent as an open command, anything else as a close command.
        if (status.equals("close") || status.equals("closing")) {
            open = true;
        }
        else
            open = false;
        if (mqttClient.isConnected() && !status.equals("disconnected")) {
            try {
                // The pair's device id and the open flag go with the publish on the pair's
                // secondary topic.
                mqttClient.publishState(topic, passwords[selectedIndex],open,phoneNumber);
            } catch (MqttException e) {
                // A failed publish offers SMS instead.
                e.printStackTrace();
                showSmsDialog(smsNumbers[selectedIndex]);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else {
            if(!deviceNames[selectedIndex].isEmpty() && bluetoothAdapter!=null){
                int REQUEST_ENABLE_BT = 1;
                // Location permission is requested before scanning; the scan below starts without
                // waiting for the answer.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_ENABLE_BT);
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 0 returns in onActivityResult, which continues the scan or
                    // offers SMS.
                    startActivityForResult(enableBtIntent, 0);
                } else {
                    connectToDevice(deviceNames[selectedIndex],"SET");
                }
            }else {
                showSmsDialog(smsNumbers[selectedIndex]);
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_home));
    }


    /**
     * Offers five choices for the pair's number: 0 dials it, 1 to 3 open an SMS with body open,
     * close or get, and any other choice does nothing. SMS permission is requested first, without
     * waiting for the answer.
     */
    public void showSmsDialog(final String phoneNumber) {
        int REQUEST_ENABLE_BT = 1;
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS},
                REQUEST_ENABLE_BT);
        final String[] choices = {getResources().getString(R.string.text_sms_choice_0), getResources().getString(R.string.text_sms_choice_1), getResources().getString(R.string.text_sms_choice_2), getResources().getString(R.string.text_sms_choice_3), getResources().getString(R.string.text_sms_choice_4)};
        Log.d("SMS","Null");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_sms_title));
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The SMS intent is the default and is replaced only for the dial choice.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));

                switch (which) {
                    case 0:
                        sendIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                        break;
                    case 1:
                        sendIntent.putExtra("sms_body", "open");
                        break;
                    case 2:
                        sendIntent.putExtra("sms_body", "close");
                        break;
                    case 3:
                        sendIntent.putExtra("sms_body", "get");
                        break;
                    default:
                        return;
                }

                startActivity(sendIntent);
            }
        });
        builder.show();


        // Puts the row back to its last known status, which clears the pressed state set by the
        // tap.
        updateStatus(statuses[selectedIndex],selectedIndex);

    }

    /**
     * Writes the flat entries list into store and saves it as JSON under "Info", the key
     * onCreateView reads; apply writes asynchronously.
     */
    public void saveSettings(){
        SharedPreferences.Editor editor = preferences.edit();
        store.setBarriers(entries);

        Gson gson = new Gson();
        String json = gson.toJson(store);

        editor.putString("Info",json);
        editor.apply();
    }
}
