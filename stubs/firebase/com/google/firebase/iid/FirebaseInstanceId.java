/*
 * Stand-in for Firebase's FirebaseInstanceId (the real one needs Google Play services and
 * Google's servers). Only the members the app calls: the token is made on the device, at random,
 * and the task completes successfully, unless a test has made the token unavailable.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();
    /** Set by a test alone: the failure the task completes with, as without Google Play services. */
    public static Exception unavailable;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (unavailable != null) return Tasks.forException(unavailable);
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
