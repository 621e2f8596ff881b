// Stand-in for Firebase Instance ID (not served here), under the obfuscated names FCMUtil calls:
// a() is getInstance, c(sender) is getInstanceId. The token is made on this machine once per process.
package com.google.firebase.iid;

import java.util.UUID;

import i1.b0_task;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    /** The sender the token is issued for. */
    public final Object b = "galvevex-sender";

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId a() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public b0_task c(Object sender) {
        return new b0_task(token + ":" + sender);
    }
}
