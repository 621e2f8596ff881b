// Stand-in for Firebase Analytics (not served here): keeps the events it is given in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    private static FirebaseAnalytics instance;

    /** Logged events, oldest first: the event name, then its parameters. */
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Events stay in memory only; nothing is sent, unlike the library.
     */
    public void logEvent(String name, Bundle params) {
        events.add(new Object[] {name, params == null ? new Bundle() : new Bundle(params)});
    }
}
