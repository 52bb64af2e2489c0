/*
 * Runs the same four checks on the single, two, three and list barrier screens. The checks are: a
 * press sent over MQTT, with a status reply updating the image and the saved list; a press carried
 * out over Bluetooth; the disconnected image for a barrier with no state; and the SMS dialog when
 * Bluetooth is refused, gets no answer, is rejected or has no name. Each instance saves an
 * account's credentials and barrier list in the default preferences before building HomeActivity.
 * It then reads back the shown fragment, its button and the saved "Info" list.
 */
package torrinex.optima.com.optima;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BarrierDevice;
import standin.Broker;
import standin.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each barrier screen as home shows it for its number of entries, pressing its last barrier: the
 * one whose pair of entries lies furthest into the saved list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BarrierScreenTest {

    @Parameters(name = "{0} entries")
    public static List<Object[]> screens() {
        // Each row pairs an entry count with the id of the button for that screen's last barrier;
        // with eight entries the id is looked up inside a list row.
        return Arrays.asList(new Object[][]{
                {2, R.id.imageButton_barrierOne},
                {4, R.id.imageButton_barrierTwo_2},
                {6, R.id.imageButton_barrierThree_3},
                {8, R.id.imageButton_barrier}});
    }

    private final String phoneNumber;
    private final int gate;
    private final int buttonId;
    private final Barrier barrier;
    /** Where a press takes the barrier: the opposite of its saved state. */
    private final String reached;
    private final int reachedImage;
    private HomeActivity home;
    private Fragment screen;

    public BarrierScreenTest(int entries, int buttonId) throws Exception {
        // The account's number ends in the entry count, so 4 entries read account 905320000004.
        phoneNumber = "90532000000" + entries;
        // This is the index of the last barrier: 4 entries make 2 barriers, so gate is 1, its
        // status entry is 2 and its command entry is 3.
        gate = entries / 2 - 1;
        this.buttonId = buttonId;
        barrier = new Gson().fromJson(Phone.account(phoneNumber).getAsJsonArray("barriers").get(2 * gate), Barrier.class);
        reached = barrier.getState().equals("close") ? "open" : "close";
        reachedImage = reached.equals("open") ? R.drawable.barrier_open : R.drawable.barrier_closed;
    }

    @After
    public void stopBroker() throws Exception {
        Broker.stop();
    }

    private void showHome() throws Exception {
        Phone.credentials(phoneNumber, Phone.account(phoneNumber).get("password").getAsString());
        Phone.list(phoneNumber);
        showSavedHome();
    }

    private void showSavedHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling the main looper runs the work the activity posted during setup, so the screen is
        // in place before it is read.
        ShadowLooper.idleMainLooper();
        screen = StartTest.shown(home);
    }

    private ImageButton button() {
        if (screen instanceof BarrierListFragment) {
            // A frame passes, so the list lays out its rows again after a change.
            shadowOf(home.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView list = screen.getView().findViewById(R.id.barrierListRecyclerView);
            // The row at adapter position gate holds the last barrier; only rows already laid out
            // have a view holder, hence the idle above.
            return list.findViewHolderForAdapterPosition(gate).itemView.findViewById(buttonId);
        }
        return screen.getView().findViewById(buttonId);
    }

    private int image() {
        // The check compares the resource id the drawable was created from, so it can be matched
        // against R.drawable values.
        return shadowOf(button().getDrawable()).getCreatedFromResId();
    }

    private String savedState(int entry) {
        // The list is read as saved now, because a state change is written back to "Info", while
        // the barrier field keeps the state from construction.
        String info = PreferenceManager.getDefaultSharedPreferences(home).getString("Info", "");
        return new Gson().fromJson(info, BarrierList.class).getBarriers().get(entry).getState();
    }

    private MqttConnection mqtt() {
        try {
            // Reads the shown fragment's private field named mqttClient by reflection; renaming
            // that field makes every MQTT check throw IllegalStateException.
            java.lang.reflect.Field field = screen.getClass().getDeclaredField("mqttClient");
            field.setAccessible(true);
            return (MqttConnection) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String command(String state) {
        // The expected command is built as raw text, so the comparison also checks key order and
        // the absence of spaces in what publishState sends.
        return "{\"deviceid\":\"" + barrier.getDeviceId() + "\",\"state\":\"" + state
                + "\",\"gsm_number\":\"" + phoneNumber + "\"}";
    }

    @Test
    public void overMqttAPressSendsTheCommandAndStatusMessagesChangeTheBarrier() throws Exception {
        Broker.start();
        showHome();
        // The connection is asynchronous, so the test polls for up to ten seconds instead of
        // checking once.
        assertTrue(Screens.await(() -> mqtt().isConnected(), 10000));
        MqttClient broker = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        broker.connect();
        List<String> commands = new CopyOnWriteArrayList<>();
        // The command topic is the odd entry right after the barrier's status entry, at index 2 *
        // gate + 1.
        String commandTopic = Phone.account(phoneNumber).getAsJsonArray("barriers").get(2 * gate + 1)
                .getAsJsonObject().get("topic").getAsString();
        broker.subscribe(commandTopic, (topic, message) -> commands.add(message.toString()));

        button().performClick();
        assertTrue(Screens.await(() -> !commands.isEmpty(), 10000));
        assertEquals(command(reached), commands.get(0));

        // The status reply is sent again on each poll because it is QoS 0 and not retained, so a
        // copy sent before the app's subscription is in place would be lost; idling the main
        // looper then runs the posted callback.
        assertTrue(Screens.await(() -> {
            try {
                broker.publish(barrier.getTopic(), ("{\"deviceid\":\"" + barrier.getDeviceId() + "\",\"state\":\"" + reached + "\"}").getBytes("UTF-8"), 0, false);
                Thread.sleep(50);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
            return image() == reachedImage;
        }, 10000));
        // Both entries of the pair must take the new state, not only the status entry that
        // received it.
        assertEquals(reached, savedState(2 * gate));
        assertEquals(reached, savedState(2 * gate + 1));
        broker.disconnect();
    }

    @Test
    public void withoutBrokerAPressMovesTheBarrierOverBluetooth() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The device answers to the barrier's saved Bluetooth name and starts in the barrier's
        // saved state, so one press should flip it to reached.
        BarrierDevice device = new BarrierDevice(barrier.getBluetoothAddress(), "00:11:22:33:44:5" + gate, barrier.getDeviceId(), barrier.getState());
        showHome();
        button().performClick();
        device.answerDiscovery(home);
        assertTrue(Screens.await(() -> reached.equals(device.state()) && image() == reachedImage, 10000));
        assertEquals(reached, savedState(2 * gate));
        // No alert means the SMS fallback was never offered.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The scan's five seconds end, and its receiver with them.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(home.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void aBarrierWithoutStateShowsAsDisconnected() throws Exception {
        showHome();
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(home);
        BarrierList list = new Gson().fromJson(saved.getString("Info", ""), BarrierList.class);
        list.getBarriers().get(2 * gate).setState(null);
        list.getBarriers().get(2 * gate + 1).setState(null);
        // commit writes at once, and showSavedHome rebuilds the activity without Phone.list, which
        // would otherwise restore the states from the account file.
        saved.edit().putString("Info", new Gson().toJson(list)).commit();
        showSavedHome();
        assertEquals(R.drawable.barrier_disconnected, image());
    }

    /** The next activity the screen starts, past the permission requests. */
    private Intent nextStarted() {
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Permission requests show up as started activities with this action, so they are skipped
        // until a real intent or null is found.
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(home).getNextStartedActivity();
        }
        return intent;
    }

    private AlertDialog smsDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Phone.text(R.string.text_sms_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void whenBluetoothFailsTheSmsDialogReachesTheBarriersNumber() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        showHome();
        // Indexed by dialog item: item 0 dials, items 1 to 3 open an SMS with these bodies, and
        // item 4 starts nothing, so index 0 is unused.
        String[] bodies = {null, "open", "close", "get"};
        for (int choice = 0; choice < 5; choice++) {
            // Bluetooth is off and the user refuses to turn it on.
            shadowOf(adapter).setEnabled(false);
            button().performClick();
            Intent request = nextStarted();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
            // Cancelling the enable request sends the screen to the SMS dialog.
            shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
            shadowOf(smsDialog()).clickOnItem(choice);
            Intent started = nextStarted();
            if (choice == 0) {
                assertEquals(Intent.ACTION_DIAL, started.getAction());
                assertEquals(Uri.fromParts("tel", barrier.getGsmNumber(), null), started.getData());
            } else if (choice < 4) {
                assertEquals(Uri.parse("sms:" + barrier.getGsmNumber()), started.getData());
                assertEquals(bodies[choice], started.getStringExtra("sms_body"));
            } else {
                assertEquals(null, started);
            }
        }

        // Bluetooth is on but no barrier answers within five seconds.
        shadowOf(adapter).setEnabled(true);
        button().performClick();
        // Five seconds of main-looper time pass with no device answering, which ends the scan.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(smsDialog()).clickOnItem(0);
        assertEquals(Uri.fromParts("tel", barrier.getGsmNumber(), null), nextStarted().getData());

        // The barrier answers but refuses the registration: an empty message.
        BarrierDevice stranger = new BarrierDevice(barrier.getBluetoothAddress(), "00:11:22:33:44:66", "another password", "close");
        button().performClick();
        stranger.answerDiscovery(home);
        // The refusal arrives through the Bluetooth exchange rather than at once, so the test
        // polls until the dialog with the SMS title is showing.
        assertTrue(Screens.await(() -> Phone.text(R.string.text_sms_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        shadowOf(smsDialog()).clickOnItem(1);
        assertEquals(Uri.parse("sms:" + barrier.getGsmNumber()), nextStarted().getData());
        // The refused device never gets a SET, so its state stays close.
        assertEquals("close", stranger.state());

        // A barrier kept without a Bluetooth name goes straight to the SMS dialog.
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(home);
        // String replace turns every quoted occurrence of the saved Bluetooth name in the JSON
        // text into an empty string.
        saved.edit().putString("Info", saved.getString("Info", "").replace("\"" + barrier.getBluetoothAddress() + "\"", "\"\"")).commit();
        showSavedHome();
        button().performClick();
        shadowOf(smsDialog()).clickOnItem(0);
        assertEquals(Uri.fromParts("tel", barrier.getGsmNumber(), null), nextStarted().getData());
    }
}
