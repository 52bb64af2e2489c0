/*
 * Lets the user enter the six-character code sent to their phone number, checks it with the server
 * and, if it is accepted, logs in at once. checkAndShowHome chains two asynchronous requests.
 * First, validateAuthenticationCode saves the returned password to the default shared preferences.
 * Then login reads that password back, stores the account's barrier list as JSON under "Info" and
 * opens HomeActivity. Both requests report through CheckPhoneCallback, and their failures show an
 * alert or move to another screen. A CountDownTimer started in onCreate shows the time left and
 * closes the screen when it runs out; onDestroy stops it.
 */
package torrinex.optima.com.optima;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ActivationCodeActivity extends AppCompatActivity {
    /**
     * Both views are bound in onCreate and are null until it has run.
     */
    TextView countdownText,codeInput;
    SharedPreferences preferences;
    /**
     * A single editor from the default preferences, shared by both network callbacks; each write
     * is committed at once so the next step can read it back.
     */
    SharedPreferences.Editor preferencesEditor;
    String enteredCode;
    /**
     * Kept as a field so onDestroy can cancel the timer that onCreate started.
     */
    CountDownTimer countdown;

    // Sends the entered code; a valid code is answered with the account password.
    private void validateAuthenticationCode(String phoneNumber,String authenticationCode,final CheckPhoneCallback callback){
        // Logs the headers of each request and response, not the bodies.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // A new client and Retrofit instance are built on every call; nothing is shared between
        // the validation and the login request.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logging).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://cloud.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        MobileDeviceApi mobileDeviceApi = retrofit.create(MobileDeviceApi.class);
        Call<ResponseBody> call = mobileDeviceApi.validateAuthenticationCode(phoneNumber, authenticationCode);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers
        // onResponse and onFailure on the main thread, so the callbacks below may show dialogs and
        // start activities.
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("okHttp","Response for executeCheckPhone: "+String.valueOf(response.code()));
                // isSuccessful means a 2xx status; any other status, such as 401 or 404, counts as
                // a rejected code, not as a connection problem.
                if (response.isSuccessful()) {
                    // Accepted only once the password from the reply is saved; a reply cut off
                    // while it is read counts as no answer.
                    try {
                        // string() reads the whole body once; the raw text is stored as the
                        // password as it arrives, with no parsing.
                        preferencesEditor.putString("password",response.body().string());
                        // commit writes synchronously, so login, which is started from this
                        // callback, reads the new password back from preferences.
                        preferencesEditor.commit();
                        callback.onPhoneNumberAccepted(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onConnectionFailed();
                    }
                }else{
                    callback.onPhoneNumberRejected();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("okHttp","No response for executeCheckPhone");
                // Reached for network errors, timeouts and requests that could not run, not for
                // error statuses.
                callback.onConnectionFailed();
            }
        });
    }

    /**
     * Logs in with the phone number, the password and the device language; on success it stores
     * the returned barrier list for HomeActivity.
     */
    private void login(String phoneNumber,String password,String language,final CheckPhoneCallback callback){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logging).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://cloud.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        MobileDeviceApi mobileDeviceApi = retrofit.create(MobileDeviceApi.class);
        Call<BarrierList> call = mobileDeviceApi.login(phoneNumber,password,language);
        call.enqueue(new Callback<BarrierList>() {

            @Override
            public void onResponse(Call<BarrierList> call, Response<BarrierList> response) {
                Log.d("okHttp","Response for executeLogin: "+String.valueOf(response.code()));
                if (response.isSuccessful()) {

                    Gson gson = new Gson();

                    // The parsed BarrierList is turned back into JSON so it fits in a string
                    // preference; HomeActivity parses "Info" again to choose its layout.
                    String json = gson.toJson(response.body());
                    preferencesEditor.putString("Info", json);
                    preferencesEditor.commit();
                    // The commit completes before the callback starts HomeActivity, so that screen
                    // sees the new list.
                    callback.onPhoneNumberAccepted(true);
                } else {
                    // A non-2xx login status is reported as a rejection, the same as a refused
                    // code.
                    callback.onPhoneNumberRejected();
                }
            }

            @Override
            public void onFailure(Call<BarrierList> call, Throwable t) {
                Log.d("okHttp","No response for executeLogin");
                callback.onConnectionFailed();
            }
        });
    }

    /**
     * Checks the entered code, and on success logs in; nothing is sent over the network unless the
     * text is exactly six characters long.
     */
    public void checkAndShowHome(View view){
        enteredCode=codeInput.getText().toString();
        // Counts characters, not digits. "12345" and "1234567" get the size alert, while any six
        // characters, letters included, are sent to the server.
        if (enteredCode.length()==6) {
            // If no phone number was saved, the literal "DEFAULT" is sent as the number.
            validateAuthenticationCode(preferences.getString("phoneNumber","DEFAULT"),enteredCode,new CheckPhoneCallback(){
                @Override
                public void onPhoneNumberAccepted(boolean isExist){

                                    // Runs only after validation has committed the new password,
                                    // so this read gets the value the server just returned.
                                    login(preferences.getString("phoneNumber","DEFAULT"),preferences.getString("password","DEFAULT"),Locale.getDefault().getLanguage(),new CheckPhoneCallback() {
                        @Override
                        public void onPhoneNumberAccepted(boolean isExist) {
                            Intent newIntent=new Intent(ActivationCodeActivity.this,HomeActivity.class);
                            startActivity(newIntent);
                            // Finishing removes this screen from the back stack, and its onDestroy
                            // then cancels the countdown.
                            ActivationCodeActivity.this.finish();
                        }

                        @Override
                        public void onPhoneNumberRejected() {
                            // A valid code whose login is then refused sends the user back to the
                            // start screen instead of home.
                            Intent newIntent=new Intent(ActivationCodeActivity.this,MainActivity.class);
                            startActivity(newIntent);
                            Log.d("okHttp", "- - - Failed Login - - -");
                            ActivationCodeActivity.this.finish();
                        }


                        @Override
                        public void onConnectionFailed() {
                            AlertDialog.Builder builder=new AlertDialog.Builder(ActivationCodeActivity.this);
                            builder.setMessage(getString(R.string.alert_connection_fail));
                            builder.setNeutralButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                    // recreate rebuilds the activity. onDestroy cancels the
                                    // current timer and onCreate starts a new five-minute one, so
                                    // the user must enter the code again.
                                    recreate();
                                }
                            });
                            builder.create().show();
                        }
                    });

                }

                @Override
                public void onPhoneNumberRejected() {
                    // A wrong code keeps the user on this screen. The dialog only closes, and the
                    // timer keeps running so another code can be tried.
                    AlertDialog.Builder builder=new AlertDialog.Builder(ActivationCodeActivity.this);
                    builder.setMessage(getString(R.string.alert_authentication_fail));
                    builder.setNeutralButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.create().show();
                    Log.d("okHttp","- - - Failed executeCheckPhone - - -");

                }

                @Override
                public void onConnectionFailed() {
                    // A connection failure during validation only closes the dialog; unlike a
                    // failed login, it does not rebuild the screen.
                    AlertDialog.Builder builder=new AlertDialog.Builder(ActivationCodeActivity.this);
                    builder.setMessage(getString(R.string.alert_connection_fail));
                    builder.setNeutralButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builder.create().show();
                }
            });
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_authentication_size));
            builder.setNeutralButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);
        preferences=PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor=preferences.edit();
        codeInput=findViewById(R.id.edittext_code);
        countdownText=findViewById(R.id.text_countdown);
        // The entered code is only valid for five minutes.
        countdown = new CountDownTimer(300000, 1000) {

            // Called once a second. Example: with 187000 ms left, that is 3 minutes and 187 − 180
            // = 7 seconds, shown as "03:07".
            public void onTick(long millisUntilFinished) {
                countdownText.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) ,
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            public void onFinish() {
                // When time runs out the screen closes without starting another activity.
                ActivationCodeActivity.this.finish();
            }
        }.start();

    }

    // The countdown ends with the screen, so a finished screen is not kept alive for five minutes.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        countdown.cancel();
    }



}
