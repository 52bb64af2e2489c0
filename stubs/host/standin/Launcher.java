/*
 * Starts the app in Robolectric as Android's launcher would: MainActivity from its launcher
 * intent, with the backend and broker stand-ins running. Optionally saves a phone number and
 * password first (-Dphone, -Dpassword), as after an earlier sign-up. Prints each screen reached
 * and saves it as target/screens/NN-Activity.png. Run it with: mvn test -Dtest=Launcher
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import torrinex.optima.com.optima.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Backend.start();
        Broker.start();
        Context app = RuntimeEnvironment.getApplication();
        String phone = System.getProperty("phone", "");
        if (!phone.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("phoneNumber", phone).putString("password", System.getProperty("password", "")).commit();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        File[] earlier = new File("target/screens").listFiles();
        for (int i = 0; earlier != null && i < earlier.length; i++) earlier[i].delete();
        for (int count = 1; screen != null; count++) {
            Activity next = Screens.next(screen, 8000);
            File png = new File("target/screens", String.format("%02d-%s.png", count, screen.getClass().getSimpleName()));
            Screens.save(screen, png);
            System.out.println("SCREEN " + Screens.describe(screen) + " -> " + png);
            screen = next;
        }
    }
}
