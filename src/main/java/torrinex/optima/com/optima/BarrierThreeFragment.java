/*
 * Shows three barrier gates on one screen and lets the user toggle each one, trying MQTT first,
 * then a Bluetooth LE exchange, and finally a call or SMS dialog. onCreateView loads a stored
 * barrier list from shared preferences, fills the views, connects MQTT and wires the buttons. Each
 * gate uses two consecutive list entries (0–1, 2–3, 4–5). A click sets selectedGate and a new
 * BleProtocol session before sendCommand picks the transport. The scan timeout, GATT callbacks,
 * activity result and SMS dialog all read selectedGate when they run. Status from MQTT or BLE goes
 * through updateGateState, which redraws the button, copies the status into both entries of the
 * gate's pair and saves the list again.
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
import android.bluetooth.BluetoothGattService;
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

public class BarrierThreeFragment extends Fragment
{
    /**
     * Sizes every per-gate array below. Gate i maps to list entries 2i and 2i+1, and the listeners
     * and updateGateState reach index 5, so the stored list needs at least 2 * gateCount = 6
     * entries.
     */
    int gateCount = 3;
    TextView[] gateNameViews = new TextView[gateCount];
    TextView[] gateAddressViews = new TextView[gateCount];
    ImageButton[] gateButtons = new ImageButton[gateCount];
    /**
     * Last known status string per gate. updateGateState draws "open", "close", "out-of-service",
     * "opening", "closing" and "disconnected"; any other value is drawn as disconnected but still
     * stored.
     */
    String[] gateStatuses = new String[gateCount];
    /**
     * Device id per gate. It is passed to publishState, given to each new BleProtocol session, and
     * compared with the deviceId of incoming MQTT messages.
     */
    String[] gateIds = new String[gateCount];
    /**
     * Loaded once from preferences and kept in memory; updateGateState changes its entries and
     * saveGates writes it back.
     */
    List<Barrier> gates;
    /**
     * Index of the last clicked gate. Callbacks that run later use whatever value it holds at that
     * moment, so a second click during an exchange redirects the pending SMS fallback and the
     * status updates to the new gate.
     */
    int selectedGate;

    SharedPreferences prefs;
    /**
     * Set only when a stored list was found; saveGates depends on it.
     */
    BarrierList gateStore;
    MqttConnection mqttClient;
    /**
     * Holds the most recent MQTT payload, replaced on each message.
     */
    DeviceState statusMessage;
    // Animation Drawable for barrier Button
    AnimationDrawable spinAnimation;

    /**
     * The current GATT connection: set by connectGatt when the scan matches a name, and closed and
     * cleared when the disconnected state is reported.
     */
    private BluetoothGatt gatt;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Filled from getBluetoothAddress, yet the scan compares these values with
     * BluetoothDevice.getName(), so they must hold the name the device reports.
     */
    String[] gateDeviceNames = new String[gateCount];
    String[] gatePhoneNumbers = new String[gateCount];
    /**
     * Created fresh on each click and cleared by disconnectGatt, so notifications that arrive
     * after a disconnect are ignored.
     */
    BleProtocol session;
    private BluetoothGattCharacteristic characteristic;

    /**
     * The service and characteristic the BLE exchange writes its messages to and enables
     * notifications on.
     */
    private final static UUID SERVICE_UUID = UUID.fromString("36af786b-4d9c-4c70-b76f-e854440c8f01");
    private final static UUID CHARACTERISTIC_UUID = UUID.fromString("fffe0002-86eb-4a47-b966-9448c2108a25");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_barrier_three, container, false);
        // Initialize the gate buttons, get resources from layout.
        gateButtons[0] = view.findViewById(R.id.imageButton_barrierThree_1);
        gateButtons[1] = view.findViewById(R.id.imageButton_barrierThree_2);
        gateButtons[2] = view.findViewById(R.id.imageButton_barrierThree_3);
        // Initialize the gate names, get resources from layout.
        gateNameViews[0] = view.findViewById(R.id.textView_gate_name_31);
        gateNameViews[1] = view.findViewById(R.id.textView_gate_name_32);
        gateNameViews[2] = view.findViewById(R.id.textView_gate_name_33);
        // Initialize the gate addresses, get resources from layout.
        gateAddressViews[0] = view.findViewById(R.id.textView_gate_address_31);
        gateAddressViews[1] = view.findViewById(R.id.textView_gate_address_32);
        gateAddressViews[2] = view.findViewById(R.id.textView_gate_address_33);

        // Get the saved barriers from shared preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        // The empty default means nothing is stored; in that case no list is loaded, MQTT is not
        // connected and the buttons get no listeners.
        String json = prefs.getString("Info", "");
        if (!json.equalsIgnoreCase(""))
        {
            // Get barriers from shared preferences.
            gateStore = gson.fromJson(json, BarrierList.class);
            // Get barrier list from barriers store.
            gates = gateStore.getBarriers();
            // Each gate takes two consecutive entries of the barrier list.
            for (int i = 0; i < gateCount; i++)
            {
                // i + i picks entries 0, 2 and 4 for gates 0, 1 and 2; the name, site, Bluetooth
                // name, id and phone number all come from the even entry of each pair.
                gateStatuses[i] = gates.get(i + i).getState();
                gateNameViews[i].setText(gates.get(i + i).getName());
                gateAddressViews[i].setText(gates.get(i + i).getSite());
                gateDeviceNames[i] = gates.get(i + i).getBluetoothAddress();
                gateIds[i] = gates.get(i + i).getDeviceId();
                gatePhoneNumbers[i] = gates.get(i + i).getGsmNumber();

                // updateGateState also writes the status into both entries and saves, so the list
                // is rewritten in preferences once per gate.
                updateGateState(gateStatuses[i], i);
            }

            // connect to mqtt Server.
            connectMqtt(gates, prefs.getString("phoneNumber", "DEFAULT"), prefs.getString("password", "DEFAULT"));

            // Make buttons clickable.
            gateButtons[0].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Resetting the match flag lets the next scan connect to a device, and lets
                    // its timeout tell whether a device was found.
                    deviceMatched = 0;
                    selectedGate = 0;
                    session = new BleProtocol(prefs.getString("phoneNumber", "DEFAULT"), gateIds[0]);

                    // The MQTT topic comes from the odd entry of the pair (index 1 for gate 0),
                    // while the other fields come from the even entry.
                    sendCommand(gates.get(1).getTopic(), gateStatuses[0], prefs.getString("phoneNumber", "DEFAULT"));
                }
            });

            gateButtons[1].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    deviceMatched = 0;
                    selectedGate = 1;
                    session = new BleProtocol(prefs.getString("phoneNumber", "DEFAULT"), gateIds[1]);

                    // Gate 1 uses the topic of entry 3, the odd entry of its pair.
                    sendCommand(gates.get(3).getTopic(), gateStatuses[1], prefs.getString("phoneNumber", "DEFAULT"));
                }
            });

            gateButtons[2].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    deviceMatched = 0;
                    selectedGate = 2;
                    session = new BleProtocol(prefs.getString("phoneNumber", "DEFAULT"), gateIds[2]);

                    // Gate 2 uses the topic of entry 5, so the list must hold six entries.
                    sendCommand(gates.get(5).getTopic(), gateStatuses[2], prefs.getString("phoneNumber", "DEFAULT"));
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_home));
    }

    /**
     * Writes the whole store, with the current list, back under the same "Info" key that
     * onCreateView reads. apply() saves in the background. It needs gateStore, which exists only
     * after a stored list was loaded.
     */
    public void saveGates()
    {
        SharedPreferences.Editor editor = prefs.edit();
        gateStore.setBarriers(gates);
        editor.putString("Info", new Gson().toJson(gateStore));
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached after the Bluetooth enable request started in sendCommand. RESULT_OK means
        // Bluetooth was turned on, so the scan starts in "SET" mode; a refusal falls back to the
        // SMS dialog for the selected gate.
        if (resultCode == Activity.RESULT_OK) { startBleScan(gateDeviceNames[selectedGate], "SET");}
        else {showSmsDialog(gatePhoneNumbers[selectedGate]);}
    }

    /**
     * 0 while no scanned device has matched, 1 once one has. It stops a second connection and
     * decides whether the timeout shows the SMS dialog.
     */
    private int deviceMatched;

    /**
     * Runs classic discovery with a receiver, connects over GATT when a found device's name equals
     * deviceName, and drives the exchange from the callbacks. Mode "SET" marks the session so the
     * first STATUS reply leads to an open or close write.
     */
    private void startBleScan(String deviceName, final String mode)
    {
        final String searchName = deviceName;
        Log.d("BLE", "LOOKING FOR:" + searchName);
        // Stop searching after 5 seconds.
        handler = new Handler();
        // Fires after 5 s whatever happens. If a device matched, the GATT exchange goes on and
        // only discovery is stopped; if none did, the user is offered SMS.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Stop searching
                bluetoothAdapter.cancelDiscovery();
                if (deviceMatched == 0)
                {
                    showSmsDialog(gatePhoneNumbers[selectedGate]);
                }
            }
        }, 5 * 1000);

        // The registered flag is cleared after the first toggle write, so one scan sends at most
        // one SetOpen or SetClose.
        if (mode.equals("SET")) {session.setRegistered(true);}

        // The BluetoothGatt callbacks
        final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                // Order of the exchange: connect, discover services, write Register, then each
                // notification reply leads to the next write.
                if (newState == BluetoothProfile.STATE_CONNECTED) // A device connected
                {
                    Log.d("BLE device", gatt.getDevice() + ": Connected.. ");
                    gatt.discoverServices();
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) // Disconnected from device.
                {
                    Log.d("BLE device", gatt.getDevice() + ": Disconnected.. ");
                    // Closes and clears the field rather than the callback parameter, so the next
                    // disconnectGatt call finds null and returns at once.
                    BarrierThreeFragment.this.gatt.close();
                    BarrierThreeFragment.this.gatt = null;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) // New services discovered
            {
                // Device has services.
                if(status == BluetoothGatt.GATT_SUCCESS)
                {
                    // Log every discovered service.
                    for (int i = 0; i < gatt.getServices().size(); i++)
                    {
                        Log.d("BLE device", "Discovered uuid::" + gatt.getServices().get(i).getUuid());
                    }

                    // Get the service
                    final BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    // Get the characteristic from the service
                    characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
                    // Enable notifications
                    gatt.setCharacteristicNotification(characteristic, true);
                    // Write the id to the hardware -> REGISTER ME
                    try
                    {
                        // Register is the first message of the exchange; the device's reply comes
                        // back as a notification handled in onCharacteristicChanged.
                        characteristic.setValue(session.buildMessage("Register"));
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        e.printStackTrace();
                    }
                    // After writing on the hardware, it will respond and the rest is under onCharacteristicChanged.
                    gatt.writeCharacteristic(characteristic);
                }
                else
                {
                    // Fall back to SMS, on the UI thread.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showSmsDialog(gatePhoneNumbers[selectedGate]);
                        }
                    });
                }
            }


            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            // Result of a characteristic read operation
            {
                Log.v("BLE device", "onCharacteristicRead: " + status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
            {
                // Read before the session check; the raw bytes are handed to the session, which
                // reports when a whole message can be parsed.
                byte[] buf = characteristic.getValue();
                Log.d("BLE device", "onCharacteristicChanged: " + characteristic.getUuid());
                // Parsing happens only once receiveChunk returns true. Any other notification is
                // only logged, and one after disconnectGatt dropped the session is ignored.
                if (session != null && session.receiveChunk(buf))
                {
                    // Valid packet arrived
                    Log.i("BLE device", "Reading messages");
                    // Try parsing the message
                    final String msg = session.parseMessage();
                    Log.v("BLE device", "MESAJ: " + msg);

                    // An empty parse result is treated as a failed exchange: the link ends, and SMS
                    // is offered instead.
                    if (msg.isEmpty())
                    {
                        // Something went wrong. Show sms dialog, on the UI thread.
                        Log.v("BLE device", "BOŞ MESAJ");
                        // disconnectGatt also clears the session, so any later notification skips
                        // the parsing block.
                        disconnectGatt(BarrierThreeFragment.this.gatt);
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showSmsDialog(gatePhoneNumbers[selectedGate]);
                            }
                        });
                    }
                    else
                    {
                        try
                        {
                            // Replies handled: REGISTER with "unauthorized" stores the nonce and
                            // writes RegisterAnswer; REGISTER with "success" writes Get; STATUS
                            // updates the display and may toggle the gate. A missing key makes
                            // getString throw, which ends up in the catch below.
                            final JSONObject jsonMsg = new JSONObject(msg);
                            Log.v("BLE device", "JSON "+ jsonMsg);
                            // Received json message: REGISTER
                            if ((jsonMsg.getString("message")).equals("REGISTER"))
                            {
                                if ((jsonMsg.getString("status")).equals("unauthorized"))
                                {
                                    // Currently unauthorized. Let's hope nonce arrived.
                                    String nonce = jsonMsg.getString("nonce");
                                    // The nonce goes into the session before RegisterAnswer is
                                    // built from that session.
                                    session.setNonce(nonce);
                                    Log.d("BLE device", "Nonce:" + nonce);
                                    // Write back the nonce to hardware
                                    BarrierThreeFragment.this.characteristic.setValue(session.buildMessage("RegisterAnswer"));
                                    gatt.writeCharacteristic(BarrierThreeFragment.this.characteristic);
                                }
                                else if ((jsonMsg.getString("status")).equals("success"))
                                {
                                    // Device is authorized now. Ask for state.
                                    BarrierThreeFragment.this.characteristic.setValue(session.buildMessage("Get"));
                                    gatt.writeCharacteristic(BarrierThreeFragment.this.characteristic);
                                }
                            }
                            // Received json message: STATUS
                            else if ((jsonMsg.getString("message")).equals("STATUS"))
                            {
                                // Stored on the callback thread; the redraw is posted to the UI
                                // thread, where updateGateState also saves the list.
                                gateStatuses[selectedGate] = jsonMsg.getString("status");
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // selectedGate is read when the runnable runs, not when it
                                        // was posted.
                                        updateGateState(gateStatuses[selectedGate], selectedGate);
                                    }
                                });
                                // Send OPEN or CLOSE message if we're supposed to.
                                if (session.getRegistered())
                                {
                                    // "close" or "closing" leads to SetOpen; any other status,
                                    // such as "open", "opening" or "out-of-service", leads to
                                    // SetClose. For example, a reply with status "opening" sends
                                    // SetClose.
                                    if ((jsonMsg.getString("status")).equals("close") || (jsonMsg.getString("status")).equals("closing"))
                                    {
                                        // Ask the hardware to open
                                        BarrierThreeFragment.this.characteristic.setValue(session.buildMessage("SetOpen"));
                                        BarrierThreeFragment.this.gatt.writeCharacteristic(BarrierThreeFragment.this.characteristic);
                                    }
                                    else
                                    {
                                        // Ask the hardware to close
                                        BarrierThreeFragment.this.characteristic.setValue(session.buildMessage("SetClose"));
                                        BarrierThreeFragment.this.gatt.writeCharacteristic(BarrierThreeFragment.this.characteristic);
                                    }
                                    // With the flag cleared, the next STATUS reply goes to the
                                    // else branch: it only updates the display and disconnects
                                    // once the gate reports "close" or "open", so "opening" or
                                    // "closing" keeps the link up for a later reply.
                                    session.setRegistered(false);
                                }
                                else
                                {
                                    // The barrier is open or closed => nothing to do => Disconnect!
                                    if ((jsonMsg.getString("status")).equals("close") || (jsonMsg.getString("status")).equals("open"))
                                    {
                                        // Disconnecting triggers the disconnected state in
                                        // onConnectionStateChange, which closes and clears the
                                        // connection.
                                        disconnectGatt(BarrierThreeFragment.this.gatt);
                                    }
                                }
                            }
                        }
                        catch (JSONException | NoSuchAlgorithmException e)
                        {
                            // JSON and hashing failures are only printed; the connection stays
                            // open and no SMS fallback is offered.
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                Log.v("BLE device", "onCharacteristicWrite: " + status);
            }
        };

        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                Log.d("BLE Device", action);

                // The filter only lets ACTION_FOUND through, so this check holds for every
                // broadcast received.
                if (action.equals(BluetoothDevice.ACTION_FOUND))
                {
                    // Discovery has found a device. Get the BluetoothDevice object and its info from the Intent.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // getName can return null for a device with no name; searchName.equals(null)
                    // is false, so such devices are skipped.
                    String deviceName = device.getName();

                    Log.i("BLE Device Name: ", "Searching: " + searchName);
                    Log.i("BLE Device Name: ", "Found: " + deviceName);
                    // Connecting to the device
                    if (searchName.equals(deviceName) && (deviceMatched == 0))
                    {
                        // Set before connecting so later ACTION_FOUND broadcasts and the 5 s
                        // timeout both see that a device matched.
                        deviceMatched = 1;
                        Log.i("BLE Device Name: ", "Matched: " + deviceName);
                        // autoConnect is false, so this is a single direct attempt over the LE
                        // transport; the returned object is kept so the callbacks can write to it
                        // and disconnectGatt can end it.
                        gatt = device.connectGatt(null, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                        // Discovery is no longer needed once the wanted device has been found.
                        bluetoothAdapter.cancelDiscovery();
                    }
                }
            }
        };
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        final Activity activity = getActivity();
        // The activity is captured here so the delayed unregister uses the same context the
        // receiver was registered with.
        activity.registerReceiver(receiver, filter);
        // Start the discovery
        bluetoothAdapter.startDiscovery();
        // Unregister the receiver when the scan's five seconds are up.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Each scan registers its own receiver and removes it 5 s later, so overlapping
                // scans each clean up their own receiver.
                activity.unregisterReceiver(receiver);
            }
        }, 5 * 1000);
    }

    /**
     * Does nothing when there is no connection. Otherwise the disconnect completes in
     * onConnectionStateChange, and clearing the session makes any notification still in flight be
     * ignored.
     */
    public void disconnectGatt(BluetoothGatt gatt)
    {
        if(gatt == null)
            return;
        gatt.disconnect();
        session = null;
    }

    private Handler handler;

    /**
     * Shows the pressed image first, then picks the transport: MQTT when connected, BLE when the
     * gate has a Bluetooth name and the phone has an adapter, otherwise SMS.
     */
    private void sendCommand(String topic, String gateStatus, String phoneNumber)
    {
        updateButtonImage(gateStatus, selectedGate);
        boolean isClosed = false;

        // Only "close" and "closing" count as closed; "opening", "open" and unknown statuses are
        // sent as not closed.
        if (gateStatus.equals("close") || gateStatus.equals("closing"))
        {
            isClosed = true;
        }

        // If the mqtt client is connected and the barrier is not disconnected, send signal via mqtt.
        if (mqttClient.isConnected() && !gateStatus.equals("disconnected"))
        {
            try
            {
                mqttClient.publishState(topic, gateIds[selectedGate], isClosed, phoneNumber);
            }
            catch (MqttException e)
            {
                // The publish failed: offer SMS instead.
                e.printStackTrace();
                // A failed publish offers SMS, while an encoding failure below is only printed
                // with no fallback.
                showSmsDialog(gatePhoneNumbers[selectedGate]);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        // If we have the BleId of the gate, and the user's mobile device is providing BLE
        else if ((!gateDeviceNames[selectedGate].isEmpty()) && (bluetoothAdapter != null))
        {
            // Device is providing BLE.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

            // Ask to turn on Bluetooth if it is off.
            if (!bluetoothAdapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer comes back through onActivityResult, which starts the scan or shows
                // the SMS dialog. The location permission request above returns at once, so it
                // does not hold up either path.
                startActivityForResult(enableBtIntent, 0);
            }
            else {startBleScan(gateDeviceNames[selectedGate], "SET");}
        }
        // If nothing is working, then send sms.
        else { showSmsDialog(gatePhoneNumbers[selectedGate]); }
    }

    /**
     * The client gets the application context, so it does not hold on to the activity, and the
     * whole barrier list. The callback below turns pushed status messages into button updates.
     */
    private void connectMqtt(List<Barrier> listGates, String phoneNumber, String password)
    {
        // Initialize a mqtt connection object.
        mqttClient = new MqttConnection(getActivity().getApplicationContext(), listGates, phoneNumber, password);

        // every time that a message is pushed to the mobile device from Mqtt server, this function will be called.
        mqttClient.setCallback(new MqttCallbackExtended()
        {
            @Override
            public void connectComplete(boolean reconnect, String serverURI)
            {
                //callback method from interface
            }

            @Override
            public void connectionLost(Throwable cause)
            {
                Log.w("mqtt", "Connection Lost");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message)
            {
                Log.w("mqtt", message.toString());
                // When we get back message from server, Get the json data.
                String jsonMsg = message.toString();
                // Each payload is expected to be JSON that maps onto DeviceState, with a deviceId
                // and a state.
                Gson gson = new Gson();
                // Parse it.
                statusMessage = gson.fromJson(jsonMsg, DeviceState.class);
                // Compare the status with local barriers.
                for (int i = 0; i < gateCount; i++)
                {
                    // Every gate whose id equals the payload's deviceId is updated; if none match,
                    // nothing changes. For example, a message for gateIds[1] with state "open"
                    // redraws gate 1 and saves entries 2 and 3.
                    if (gateIds[i].equals(statusMessage.getDeviceId()))
                    {
                        // Update the barrier status.
                        gateStatuses[i] = statusMessage.getState();
                        // update the button image if necessary.
                        updateGateState(gateStatuses[i], i);
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token)
            {
                //callback method from interface
                Log.w("mqtt", "Delivery Complete");
            }
        });
    }

    /**
     * Draws the status image, starting the spin animation for "opening" and "closing". It then
     * writes the status into both entries of the gate's pair and saves the list. For example, gate
     * 2 with "close" shows the closed image and sets entries 4 and 5 to "close".
     */
    private void updateGateState(String status, int selectedGates)
    {
        // Show the image matching the barrier status.
        switch (status)
        {
            case "open":
                // change the icon of the button image receiving open state
                gateButtons[selectedGates].setImageResource(R.drawable.barrier_open);
                break;
            case "close":
                // update the button image receiving close state
                gateButtons[selectedGates].setImageResource(R.drawable.barrier_closed);
                break;
            case "out-of-service":
                // update the button image receiving out-of-service state
                gateButtons[selectedGates].setImageResource(R.drawable.barrier_out_of_service);
                break;
            case "opening":
                // update the button image with spinning animation.
                gateButtons[selectedGates].setImageResource(R.drawable.spin_animation);
                // The cast depends on spin_animation being an animation drawable; the field keeps
                // only the most recently started animation.
                spinAnimation = (AnimationDrawable) gateButtons[selectedGates].getDrawable();
                spinAnimation.start();
                break;
            case "closing":
                // update the button image with spinning animation.
                gateButtons[selectedGates].setImageResource(R.drawable.spin_animation);
                spinAnimation = (AnimationDrawable) gateButtons[selectedGates].getDrawable();
                spinAnimation.start();
                break;
            case "disconnected":
                // update the button image receiving disconnected state
                gateButtons[selectedGates].setImageResource(R.drawable.barrier_disconnected);
                break;
            default:
                gateButtons[selectedGates].setImageResource(R.drawable.barrier_disconnected);
                break;
        }
        // Both entries of the pair get the status so the odd entry (whose topic is used) and the
        // even entry (whose fields are shown) stay in step.
        if (selectedGates == 0)
        {
            gates.get(0).setState(status);
            gates.get(1).setState(status);
        }
        else if (selectedGates == 1)
        {
            gates.get(2).setState(status);
            gates.get(3).setState(status);
        }
        else if (selectedGates == 2)
        {
            gates.get(4).setState(status);
            gates.get(5).setState(status);
        }
        // Save the state.
        saveGates();
    }

    /**
     * Only "open" and "close" have pressed images; any other status leaves the current image as it
     * is.
     */
    private void updateButtonImage(String status, int selectedGates)
    {
        switch (status)
        {
            case "open":
                // change the icon of the button image receiving open state
                gateButtons[selectedGates].setImageResource(R.drawable.barrier_open_pressed);
                break;
            case "close":
                // update the button image receiving close state
                gateButtons[selectedGates].setImageResource(R.drawable.barrier_closed_pressed);
                break;
            default:
                return;
        }
    }

    /**
     * Offers a call or SMS to the gate's number. Choice 0 dials, choices 1 to 3 open the SMS app
     * with "open", "close" or "get" filled in, and choice 4 does nothing. It then redraws the
     * selected gate from its stored status, replacing the pressed image set by sendCommand, and
     * saves the list.
     */
    public void showSmsDialog(final String phoneNumber)
    {
        // Ask for the SMS permission.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 1);
        // Get the sms choices.
        String[] smsChoice = new String[]{getResources().getString(R.string.text_sms_choice_0),
                getResources().getString(R.string.text_sms_choice_1),
                getResources().getString(R.string.text_sms_choice_2),
                getResources().getString(R.string.text_sms_choice_3),
                getResources().getString(R.string.text_sms_choice_4)};
        // Create the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.text_sms_title));
        // The list order must match the switch below: position 0 dials and positions 1 to 3 select
        // the SMS text.
        alert.setItems(smsChoice, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Create the sms intent
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));

                // The SMS view intent is the default; only choice 0 replaces it with a dial
                // intent.
                switch (which)
                {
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
                        // Choice 4 and any other index close the dialog without starting an
                        // activity.
                        return;
                }
                // Call the intent.
                startActivity(sendIntent);
            }
        });
        // Show the dialog.
        alert.show();
        // Also update the user interface for the pushed button.
        updateGateState(gateStatuses[selectedGate], selectedGate);
    }
}
