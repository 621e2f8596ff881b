// Stand-in for the Adjust SDK's event (not served here).
package com.adjust.sdk;

public final class AdjustEvent {

    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
