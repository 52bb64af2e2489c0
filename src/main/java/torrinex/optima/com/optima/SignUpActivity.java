/*
 * Runs the sign-up screen: once the user switches on policy consent, the country code and the
 * typed number are joined and sent to the server's device lookup. The reply comes back through a
 * CheckPhoneCallback. On success the number is stored in default shared preferences under
 * "phoneNumber", ActivationCodeActivity opens and this screen closes. A server error and a network
 * failure each show a dialog and leave the user on the form to try again. showActivationCode
 * depends on onCreate having already bound the views and the preferences.
 */
package torrinex.optima.com.optima;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SignUpActivity extends AppCompatActivity {

    Switch policySwitch;
    TextView phoneInput;
    CountryCodePicker countryCodePicker;
    /**
     * Set just before the request and read in the success callback, so it holds the number that
     * was actually sent.
     */
    String fullPhoneNumber;
    SharedPreferences preferences;
    /**
     * Created once in onCreate and reused for every save.
     */
    SharedPreferences.Editor preferencesEditor;


    /**
     * Builds a new OkHttp client and Retrofit instance on every call, then queues the lookup. The
     * method returns at once, and one of the callback's methods runs later.
     */
    private void checkPhoneNumber(String gsmNumber, String language, final CheckPhoneCallback callback) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // This second setLevel replaces HEADERS, so full request and response bodies are logged
        // along with the headers.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://cloud.barrier.example/").addConverterFactory(GsonConverterFactory.create()).client(httpClient).build();
        MobileDeviceApi service = retrofit.create(MobileDeviceApi.class);
        Call<ResponseBody> call = service.getMobileDevice(gsmNumber, language);

        // On Android, Retrofit delivers these callbacks on the main thread, which is why the
        // handlers can show dialogs and start activities directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("okHttp", "Response for executeCheckPhone: " + String.valueOf(response.code()));
                // isSuccessful is true only for HTTP codes 200–299. A 404 reply, for example, goes
                // to onPhoneNumberRejected. The body is not read in either case.
                if (response.isSuccessful()) {
                    // The argument is always true, so isExist carries nothing from the server.
                    callback.onPhoneNumberAccepted(true);
                } else {
                    callback.onPhoneNumberRejected();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("okHttp", "No response for executeCheckPhone");
                callback.onConnectionFailed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        //SharedPreferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();

        TextView policyLinkText = findViewById(R.id.text_policy);
        policySwitch = findViewById(R.id.switch_policy);
        // Makes the links in the policy text respond to taps.
        policyLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        phoneInput = findViewById(R.id.edittext_phone);
        countryCodePicker = findViewById(R.id.ccp);
    }

    /**
     * Nothing is sent unless the consent switch is on; otherwise only the policy dialog is shown.
     */
    public void showActivationCode(View v) {
        if (policySwitch.isChecked()) {
            // The country code has no plus sign, so code "49" and typed "1512345" give
            // "491512345". The typed text is used exactly as entered, spaces included.
            fullPhoneNumber = countryCodePicker.getSelectedCountryCode() + phoneInput.getText().toString();

            checkPhoneNumber(fullPhoneNumber, Locale.getDefault().getLanguage(), new CheckPhoneCallback() {
                @Override
                public void onPhoneNumberRejected() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
                    builder.setMessage(getString(R.string.alert_phone_number));
                    builder.setNeutralButton(
                            getString(R.string.alert_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling dismisses the dialog and leaves the user on the
                                    // form to correct the number.
                                    dialog.cancel();
                                }
                            });

                    builder.create().show();
                    Log.d("okHttp", "- - - Failed executeCheckPhone - - -");
                }

                @Override
                public void onPhoneNumberAccepted(boolean isExist) {
                    Intent intent;
                    intent = new Intent(SignUpActivity.this, ActivationCodeActivity.class);
                    startActivity(intent);
                    // commit writes to storage before it returns, so the number is saved before
                    // finish() closes this screen.
                    preferencesEditor.putString("phoneNumber", fullPhoneNumber);
                    preferencesEditor.commit();
                    Log.d("okHttp", "- - - Succesfull executeCheckPhone - - -");
                    // finish() removes sign-up from the back stack, so pressing Back on the
                    // activation screen does not return here.
                    finish();
                }

                @Override
                public void onConnectionFailed() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
                    builder.setMessage(getString(R.string.alert_connection_fail));
                    builder.setNeutralButton(
                            getString(R.string.alert_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // After a connection failure the typed number stays in place, so the user can
                    // tap again to retry.
                    builder.create().show();
                }
            });

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_policy));
            builder.setNeutralButton(
                    getString(R.string.alert_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.create().show();
        }
    }

}
