/*
 * Shows the main screen after login. It reads the barrier list stored as JSON under "Info" and
 * picks a layout fragment by how many barriers the list holds. The bottom navigation then switches
 * between that fragment, the history and the about page. The fragment chosen in onCreate is kept
 * in currentFragment and shown again each time the home tab is picked, while the other two tabs
 * get a new fragment each time.
 */
package torrinex.optima.com.optima;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.gson.Gson;

public class HomeActivity extends AppCompatActivity {
    SharedPreferences preferences;
    /**
     * Holds the fragment for the home tab; onCreate always replaces this first instance before
     * anything is shown.
     */
    Fragment currentFragment=new HomeFragment();
    /**
     * Stays 0 when nothing is stored under "Info", and 0 leads to HomeFragment.
     */
    int infoCount;

    private void showFragment(Fragment fragment){
        // replace drops whatever fragment the container holds, and nothing is added to the back
        // stack, so Back does not step through tabs.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_fragmentholder,fragment).commit();
    }

    private BottomNavigationView.OnNavigationItemSelectedListener
            navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    showFragment(currentFragment);
                    return true;
                case R.id.navigation_logs:
                    showFragment(new HistoryFragment());
                    return true;
                case R.id.navigation_about:
                    showFragment(new AboutFragment());
                    return true;
            }
            // Returning false leaves an unhandled item unselected in the navigation view.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        String json = preferences.getString("Info", "");
        Log.d("barrier","Json:"+json);
        if (!json.equalsIgnoreCase("")) {
            BarrierList barrierList = gson.fromJson(json, BarrierList.class);
            infoCount=barrierList.getBarriers().size();
        }
        // The home screen layout depends on how many barriers the account has.
        if (infoCount==2){
            // Only exact counts map to the smaller layouts: 2, 4 and 6 each get their own
            // fragment, and 8 or more get the list. Any other count, such as 0, 3, 5 or 7, falls
            // back to HomeFragment.
            currentFragment=new BarrierFragment();
        }else if (infoCount==4){
            currentFragment=new BarrierFragment2();
        }else if (infoCount==6){
            currentFragment=new BarrierThreeFragment();
        }else if (infoCount>=8) currentFragment=new BarrierListFragment();
        else currentFragment=new HomeFragment();
        showFragment(currentFragment);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
    }
}
