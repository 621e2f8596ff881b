// Stand-in for the Adjust SDK (not served here): keeps the configuration, the session state and
// the events it is given; nothing is sent anywhere.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Adjust {

    static AdjustConfig config;
    static boolean resumed;
    /** Event tokens tracked, oldest first. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(AdjustEvent event) {
        if (config != null) {
            events.add(event.eventToken);
        }
    }
}
