/*
 * Checks MainActivity's choice at launch. With no saved account it opens sign-up. With saved
 * credentials it logs in, sends the push token and opens HomeActivity, which also happens when
 * there is no token, and falls back to sign-up when the password is rejected. When the backend
 * cannot be reached, it offers a dialog that leads home with the saved list. shown is also used by
 * SignUpTest to read the home screen's fragment.
 */
package torrinex.optima.com.optima;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Backend;
import standin.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * The cast fails if the started activity is not HomeActivity.
     */
    static Fragment shown(Activity home) {
        return ((HomeActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_fragmentholder);
    }

    @Test
    public void withNothingSavedTheSignUpScreenOpens() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.next(main, 10000) instanceof SignUpActivity);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSavedAccountLogsInSendsThePushTokenAndOpensHome() throws Exception {
        Phone.credentials("905320000004", "secret-4");
        Activity home = Screens.next(Robolectric.buildActivity(MainActivity.class).setup().get(), 10000);
        assertTrue(home instanceof HomeActivity);
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), Backend.token("905320000004"));
        // The login saved the account's four entries, shown as two barriers.
        assertTrue(shown(home) instanceof BarrierFragment2);
    }

    @Test
    public void withoutAPushTokenHomeOpensAllTheSame() throws Exception {
        Phone.credentials("905320000004", "secret-4");
        // Makes getInstanceId's task fail. The finally block clears this static field so later
        // tests get tokens again.
        FirebaseInstanceId.unavailable = new IllegalStateException("no Google Play services");
        try {
            assertTrue(Screens.next(Robolectric.buildActivity(MainActivity.class).setup().get(), 10000) instanceof HomeActivity);
        } finally {
            FirebaseInstanceId.unavailable = null;
        }
    }

    @Test
    public void aRejectedPasswordOpensSignUp() throws Exception {
        // login/ answers 401 for a wrong password, and that sends the app to sign-up.
        Phone.credentials("905320000004", "not-the-password");
        assertTrue(Screens.next(Robolectric.buildActivity(MainActivity.class).setup().get(), 10000) instanceof SignUpActivity);
    }

    @Test
    public void withoutAnswerTheDialogLeadsHomeWithTheSavedList() throws Exception {
        Phone.credentials("905320000002", "secret-2");
        Phone.list("905320000002");
        // Stopping clears the server field, so the next test's Backend.start creates a new server
        // and reloads the accounts.
        Backend.stop();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.await(() -> Phone.text(R.string.alert_connection_fail).equals(Phone.dialog()), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The dialog is already answered, so a short wait is enough.
        Activity home = Screens.next(main, 1000);
        assertTrue(home instanceof HomeActivity);
        assertTrue(shown(home) instanceof BarrierFragment);
    }
}
