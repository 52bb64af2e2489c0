/*
 * Fetches the signed-in account's history from the server once the fragment's activity is created,
 * and shows each entry as one plain text row. The phone number and password saved in the default
 * preferences go with the request. The reply, or its failure, arrives in a Retrofit callback,
 * which first checks that the fragment is still attached before it touches the activity.
 */
package torrinex.optima.com.optima;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lists the account's history, one text row per entry, as the server returns it.
 */
public class HistoryFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_logs));
        // The credentials saved at login are read here; when none are saved, the literal "DEFAULT"
        // is sent for both.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // HEADERS level logs the request and response headers only, never the bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logging).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://cloud.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        MobileDeviceApi mobileDeviceApi = retrofit.create(MobileDeviceApi.class);
        Call<List<HistoryEntry>> call = mobileDeviceApi.getHistory(preferences.getString("phoneNumber", "DEFAULT"), preferences.getString("password", "DEFAULT"));
        // enqueue runs the call off the main thread; on Android, Retrofit delivers both callbacks
        // back on the main thread, so they may touch views.
        call.enqueue(new Callback<List<HistoryEntry>>() {

            @Override
            public void onResponse(Call<List<HistoryEntry>> call, Response<List<HistoryEntry>> response) {
                Log.d("okHttp", "Response for executeHistory: " + String.valueOf(response.code()));
                // The reply may come after the user has left the tab.
                if (!isAdded()) return;
                List<String> rows = new ArrayList<>();
                // A non-2xx reply or a null body adds no rows, yet the list still gets an adapter,
                // so it shows as empty rather than staying unfilled.
                if (response.isSuccessful() && response.body() != null) {
                    for (HistoryEntry entry : response.body()) {
                        // Fields are joined with two spaces in date, name, state order, so name
                        // "Garage" and state "open" end a row with "  Garage  open".
                        rows.add(entry.getDate() + "  " + entry.getName() + "  " + entry.getState());
                    }
                }
                setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
            }

            @Override
            public void onFailure(Call<List<HistoryEntry>> call, Throwable t) {
                Log.d("okHttp", "No response for executeHistory");
                // Once the fragment is detached, getActivity() gives null and building the dialog
                // would fail, so a late failure is dropped.
                if (!isAdded()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
    }
}
