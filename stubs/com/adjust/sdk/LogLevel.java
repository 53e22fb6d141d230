// Stand-in for the Adjust Android SDK (com.adjust.sdk): log levels. Not the real library.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6), ASSERT(7), SUPRESS(8);

    final int androidLogLevel;

    LogLevel(int androidLogLevel) {
        this.androidLogLevel = androidLogLevel;
    }
}
