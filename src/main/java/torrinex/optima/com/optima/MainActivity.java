/*
 * Acts as the start-up screen. After a two-second pause it logs in with the phone number and
 * password saved in preferences, then decides where the user goes next. A successful login stores
 * the barrier list under "Info", gets the Firebase messaging token and sends it to the server;
 * HomeActivity opens whatever happens with the token. A refused login or no saved credentials
 * leads to SignUpActivity. A failed connection leads to HomeActivity once the user confirms the
 * alert. This activity finishes once it has moved on, so it does not remain on the back stack.
 */
package torrinex.optima.com.optima;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity{

    SharedPreferences preferences;
    /**
     * Shared with the login callback, which commits the barrier list through it.
     */
    SharedPreferences.Editor preferencesEditor;



    /**
     * Same login request as on the activation screen. Success stores the barrier list JSON under
     * "Info", a non-2xx status means the saved credentials were refused, and no response at all
     * means no connection.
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

                    String json = gson.toJson(response.body());
                    preferencesEditor.putString("Info", json);
                    // Committed before the callback runs, so HomeActivity reads the fresh list
                    // rather than one from an earlier login.
                    preferencesEditor.commit();
                    callback.onPhoneNumberAccepted(true);
                } else {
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
     * Registers this device's Firebase token with the server for the given account. The outcome
     * only reaches the callback, and the caller handles all three outcomes the same way.
     */
    private void sendFirebaseToken(String phoneNumber, String password, String token, final CheckPhoneCallback callback){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logging).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://cloud.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        MobileDeviceApi mobileDeviceApi = retrofit.create(MobileDeviceApi.class);
        Call<ResponseBody> call = mobileDeviceApi.updateFirebaseToken(phoneNumber,password,token);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("okHttp","Response for executeFirebase: "+String.valueOf(response.code()));
                // Any 2xx status counts as the token being stored; other statuses go to
                // onPhoneNumberRejected.
                if (response.isSuccessful()) {
                    Log.d("Firebase","Token sent");
                    callback.onPhoneNumberAccepted(true);
                } else {
                    Log.d("Firebase","Token can't sent");
                    callback.onPhoneNumberRejected();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("okHttp","No response for executeFirebase");
                callback.onConnectionFailed();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        setContentView(R.layout.activity_main);
        preferences=PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor=preferences.edit();

        // Show the splash screen for two seconds, then log in with the saved credentials.
        Thread thread =new Thread(){
            @Override
            public void run(){
                try {
                    // The pause runs on its own thread, so the main thread stays free to draw the
                    // start-up layout.
                    sleep(2000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }finally {
                    // This sits in a finally block, so the next step runs even if the sleep is
                    // interrupted.
                    if (preferences.getString("phoneNumber","DEFAULT")!="DEFAULT"&&preferences.getString("password","DEFAULT")!="DEFAULT"){
                        // enqueue does the network work off this thread, and Retrofit delivers the
                        // callbacks below on the main thread, where they show dialogs and start
                        // activities.
                        login(preferences.getString("phoneNumber","DEFAULT"),preferences.getString("password","DEFAULT"),Locale.getDefault().getLanguage(),new CheckPhoneCallback() {
                            @Override
                            public void onPhoneNumberAccepted(boolean isExist) {
                                // The token is requested only after a successful login.
                                // getInstanceId completes asynchronously and reports through
                                // onComplete.
                                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                        if (!task.isSuccessful()){
                                            // The login stands without a token: home opens all the same.
                                            Log.d("Firebase","Error while getting token");
                                            // Without a token nothing is sent to the server, and
                                            // the user still goes straight home.
                                            startActivity(new Intent(MainActivity.this,HomeActivity.class));
                                            MainActivity.this.finish();
                                            return;
                                        }
                                        String token= task.getResult().getToken();
                                        Log.d("Firebase","FCM Token received");
                                        // The token goes to the server with the saved credentials.
                                        // Whether it is accepted, refused or unanswered, each
                                        // callback opens HomeActivity, so a token problem never
                                        // stops the user.
                                        sendFirebaseToken(preferences.getString("phoneNumber","DEFAULT"), preferences.getString("password", "DEFAULT"), token, new CheckPhoneCallback() {
                                            @Override
                                            public void onPhoneNumberAccepted(boolean isExist) {
                                                Log.d("Firebase","OnSuccess");
                                                Intent newIntent=new Intent(MainActivity.this,HomeActivity.class);
                                                startActivity(newIntent);
                                                Log.d("okHttp","- - - Succesful Login - - -");
                                                MainActivity.this.finish();
                                            }

                                            @Override
                                            public void onPhoneNumberRejected() {
                                                Log.d("Firebase","OnError");
                                                Intent newIntent=new Intent(MainActivity.this,HomeActivity.class);
                                                startActivity(newIntent);
                                                Log.d("okHttp","- - - Succesful Login - - -");
                                                MainActivity.this.finish();
                                            }

                                            @Override
                                            public void onConnectionFailed() {
                                                Log.d("Firebase","OnNoResponse");
                                                Intent newIntent=new Intent(MainActivity.this,HomeActivity.class);
                                                startActivity(newIntent);
                                                Log.d("okHttp","- - - Succesfull Login - - -");
                                                MainActivity.this.finish();
                                            }
                                        });


                                    }
                                });

                            }

                            @Override
                            public void onPhoneNumberRejected() {
                                // Saved credentials the server refuses send the user to
                                // SignUpActivity, as when nothing was saved.
                                Intent newIntent=new Intent(MainActivity.this,SignUpActivity.class);
                                startActivity(newIntent);
                                Log.d("okHttp", "- - - Failed Login - - -");
                                MainActivity.this.finish();
                            }


                            @Override
                            public void onConnectionFailed() {
                                // Reached when the login got no response at all, for example with
                                // no network.
                                AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(getString(R.string.alert_connection_fail));
                                builder.setNeutralButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        // After OK the user still reaches HomeActivity, which uses
                                        // whatever "Info" list an earlier login stored. If none is
                                        // stored, it shows HomeFragment.
                                        Intent newIntent=new Intent(MainActivity.this,HomeActivity.class);
                                        startActivity(newIntent);
                                        Log.d("okHttp", "- - - NO Response - - -");
                                        MainActivity.this.finish();
                                    }
                                });
                                builder.create().show();
                            }
                        });

                    }else {
                        // Taken when the saved credentials are not usable, so the user starts at
                        // sign-up.
                        Intent newIntent = new Intent(MainActivity.this, SignUpActivity.class);
                        startActivity(newIntent);
                        Log.d("okHttp", "- - - No Login parameters saved - - -" + preferences.getString("phoneNumber", "DEFAULT"));
                        MainActivity.this.finish();
                    }
                }
            }
        };thread.start();

    }
}
