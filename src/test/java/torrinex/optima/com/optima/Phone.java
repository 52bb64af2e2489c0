package torrinex.optima.com.optima;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an earlier sign-up and login leave saved on the phone, for an account of
 * stubs/accounts.json; the dialog shown; and the button a screen's layout wires to its onClick
 * handler.
 */
final class Phone {

    static JsonObject account(String phoneNumber) throws Exception {
        try (FileReader reader = new FileReader("stubs/accounts.json")) {
            return new Gson().fromJson(reader, JsonObject.class).getAsJsonObject(phoneNumber);
        }
    }

    static void credentials(String phoneNumber, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("phoneNumber", phoneNumber).putString("password", password).commit();
    }

    /** The account's barrier list as login saves it under "Info". */
    static void list(String phoneNumber) throws Exception {
        JsonObject list = new JsonObject();
        list.add("barriers", account(phoneNumber).get("barriers"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Info", list.toString()).commit();
    }

    /** The message of the dialog on screen, or null. */
    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Button button(Activity activity) {
        return find(activity.findViewById(android.R.id.content));
    }

    private static Button find(View view) {
        if (view instanceof Button && !(view instanceof CompoundButton)) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = find(((ViewGroup) view).getChildAt(i));
            if (button != null) return button;
        }
        return null;
    }
}
