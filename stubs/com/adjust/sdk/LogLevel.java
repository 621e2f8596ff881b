// Stand-in for the Adjust SDK's log level (not served here).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, INFO
}
