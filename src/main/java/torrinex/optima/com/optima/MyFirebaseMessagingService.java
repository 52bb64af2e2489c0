package torrinex.optima.com.optima;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Registered as the app's messaging service; the overrides below only call the superclass and log,
 * and no incoming message is handled.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    
    public static int notificationCount = 1;

    @Override
    public void onNewToken(String token) {
        // The superclass runs first, then a fixed message is logged without the value of token.
        super.onNewToken(token);
        Log.d("Firebase", "Refreshed token");
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
