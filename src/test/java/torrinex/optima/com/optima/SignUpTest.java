/*
 * Drives the sign-up flow of the app in Robolectric against the local HTTPS backend. Before each
 * test, Backend.start either starts the server or returns at once if it is already running, so
 * every test in the run shares one server and its static code map. Each test fills in and submits
 * a screen, then checks the dialog, what the backend recorded, the saved preferences and the
 * activity started next. Each dialog or screen that follows a network request is polled with
 * Screens.await or Screens.next, because the answer arrives off the main thread.
 */
package torrinex.optima.com.optima;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import standin.Backend;
import standin.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * setup() takes the activity through create, start and resume before the fields are filled.
     * With "TR" selected the app prefixes 90, so "5320000006" becomes the number 905320000006 that
     * the backend and preferences see.
     */
    private static SignUpActivity signUp(String digits, boolean policyAccepted) {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.countryCodePicker.setCountryForNameCode("TR");
        signUp.phoneInput.setText(digits);
        signUp.policySwitch.setChecked(policyAccepted);
        Phone.button(signUp).performClick();
        return signUp;
    }

    /**
     * Reads the app's default preferences, giving null when the key was never saved.
     */
    private static String saved(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    @Test
    public void withoutThePolicyOrWithAnUnknownNumberNoCodeIsSent() throws Exception {
        // The policy alert is asserted without waiting, so it is shown before any request. The
        // backend keeps codes for the whole run, so the null check relies on no earlier get/ for
        // this number.
        signUp("5320000004", false);
        assertEquals(Phone.text(R.string.alert_policy), Phone.dialog());
        assertNull(Backend.code("905320000004"));

        // This number is expected to be missing from stubs/accounts.json, so get/ answers 404 and
        // the app shows the phone-number alert instead of moving on.
        SignUpActivity unknown = signUp("5329999999", true);
        assertTrue(Screens.await(() -> Phone.text(R.string.alert_phone_number).equals(Phone.dialog()), 10000));
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void aKnownNumberIsActivatedWithTheCodeFromTheSms() throws Exception {
        Activity activation = Screens.next(signUp("5320000006", true), 10000);
        assertTrue(activation instanceof ActivationCodeActivity);
        assertEquals("905320000006", saved("phoneNumber"));
        ActivationCodeActivity screen = (ActivationCodeActivity) activation;

        // The backend's codes are six digits ("%06d"), so five digits are refused locally, with no
        // wait.
        screen.codeInput.setText("12345");
        Phone.button(screen).performClick();
        assertEquals(Phone.text(R.string.alert_authentication_size), Phone.dialog());

        String code = Backend.code("905320000006");
        // Picks a six-digit code that cannot match: 111111 if the sent code happens to be 000000,
        // otherwise 000000. A failed validation leaves the code stored, so the real code still
        // works below.
        screen.codeInput.setText(code.equals("000000") ? "111111" : "000000");
        Phone.button(screen).performClick();
        assertTrue(Screens.await(() -> Phone.text(R.string.alert_authentication_fail).equals(Phone.dialog()), 10000));

        // A matching code is removed on the backend, which replies with the account's password,
        // and the app saves it.
        screen.codeInput.setText(code);
        Phone.button(screen).performClick();
        Activity home = Screens.next(screen, 10000);
        assertTrue(home instanceof HomeActivity);
        assertEquals("secret-6", saved("password"));
        assertTrue(StartTest.shown(home) instanceof BarrierThreeFragment);
    }

    @Test
    public void theActivationScreenClosesWhenItsFiveMinutesAreOver() {
        ActivationCodeActivity screen = Robolectric.buildActivity(ActivationCodeActivity.class).setup().get();
        // Runs the tasks posted during setup so the countdown shows its first value, which is
        // 04:xx or 05:xx.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.countdownText.getText().toString().matches("0[45]:[0-5][0-9]"));
        // Moves the looper clock five minutes forward, running every delayed countdown step up to
        // the end.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(screen.isFinishing());
    }
}
