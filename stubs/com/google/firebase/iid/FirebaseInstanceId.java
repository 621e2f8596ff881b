// Stand-in for Firebase Instance ID (not served here): getInstanceId gives a token made on this
// machine once per process.
package com.google.firebase.iid;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    /**
     * A new random token each process, unlike the library, which keeps one across runs.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>(new InstanceIdResult(token));
    }
}
