// Stand-in for Google Analytics v3's logger: holds the level that the app sets.
package com.google.analytics.tracking.android;

public class Logger {

    public enum LogLevel {
        VERBOSE, INFO, WARNING, ERROR
    }

    LogLevel logLevel = LogLevel.INFO;

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
