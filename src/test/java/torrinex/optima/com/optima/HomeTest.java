/*
 * Checks which home screen HomeActivity shows for accounts with 0, 2, 4, 6 and 8 saved entries. It
 * also checks that the bottom tabs show the history from the backend, the about page and home
 * again. The backend is started before each test, and the last step stops it to see the history
 * tab's connection alert.
 */
package torrinex.optima.com.optima;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.Backend;
import standin.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Saves the credentials and the account's barrier list as login would, then builds the
     * activity and idles the main looper so the work it posted has run.
     */
    private static HomeActivity home(String phoneNumber) throws Exception {
        Phone.credentials(phoneNumber, Phone.account(phoneNumber).get("password").getAsString());
        Phone.list(phoneNumber);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void homeShowsTheScreenForTheNumberOfEntries() throws Exception {
        String[] numbers = {"905320000000", "905320000002", "905320000004", "905320000006", "905320000008"};
        // Indexes match the numbers above: the account ending in 0 has no barrier and gets
        // HomeFragment, and 8 entries get the list screen.
        Class<?>[] screens = {HomeFragment.class, BarrierFragment.class, BarrierFragment2.class, BarrierThreeFragment.class, BarrierListFragment.class};
        String[] lastNames = {null, "Main gate", "Garage", "Service road", "Visitors"};
        for (int i = 0; i < numbers.length; i++) {
            HomeActivity home = home(numbers[i]);
            assertEquals(screens[i], StartTest.shown(home).getClass());
            assertEquals(Phone.text(R.string.title_home), home.getTitle().toString());
            // Only screens with barriers are checked for the name of their last barrier.
            if (lastNames[i] != null) assertTrue(Screens.describe(home).contains(lastNames[i]));
        }
    }

    @Test
    public void theTabsShowTheHistoryAndAbout() throws Exception {
        final HomeActivity home = home("905320000004");
        BottomNavigationView navigation = home.findViewById(R.id.navigation);

        navigation.setSelectedItemId(R.id.navigation_logs);
        // The history arrives asynchronously, so the poll waits until the adapter set in
        // onResponse exists.
        assertTrue(Screens.await(() -> StartTest.shown(home) instanceof HistoryFragment
                && ((HistoryFragment) StartTest.shown(home)).getListAdapter() != null, 10000));
        ListAdapter rows = ((HistoryFragment) StartTest.shown(home)).getListAdapter();
        assertEquals(4, rows.getCount());
        // Row 2 of the four rows shows the date, name and state joined by two spaces.
        assertEquals("2026-12-02 08:00  Garage  open", rows.getItem(2));
        assertEquals(Phone.text(R.string.title_logs), home.getTitle().toString());

        navigation.setSelectedItemId(R.id.navigation_about);
        ShadowLooper.idleMainLooper();
        Fragment about = StartTest.shown(home);
        assertEquals("1.9", ((TextView) about.getView().findViewById(R.id.textView_version)).getText().toString());
        TextView policy = about.getView().findViewById(R.id.textPolicyLink);
        assertTrue(policy.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, policy.getUrls().length);
        assertEquals(Phone.text(R.string.title_about), home.getTitle().toString());

        navigation.setSelectedItemId(R.id.navigation_home);
        ShadowLooper.idleMainLooper();
        // Four entries give the two-barrier screen, so going back home shows it again.
        assertTrue(StartTest.shown(home) instanceof BarrierFragment2);

        Backend.stop();
        // With the backend stopped, the history call fails and onFailure shows the connection
        // alert.
        navigation.setSelectedItemId(R.id.navigation_logs);
        assertTrue(Screens.await(() -> Phone.text(R.string.alert_connection_fail).equals(Phone.dialog()), 10000));
    }
}
